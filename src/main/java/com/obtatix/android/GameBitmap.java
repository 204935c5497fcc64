/*
 * Creates bitmaps and keeps each one it made, so a screen can recycle them all together with
 * dispose. A static count shared by all instances tracks live bitmaps, and GameActivity logs any
 * remainder in onDestroy.
 */
package com.obtatix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class GameBitmap {

    private final Resources resources;
    private final List<Bitmap> bitmapList = new ArrayList<Bitmap>();

    /**
     * Incremented for each bitmap created and decremented for each one recycled, across all
     * instances.
     */
    private static int count;
    
    public GameBitmap(Context context) {
        this.resources = context.getResources();
    }
    
    public static int bitmapCnt() {
        return count;
    }
    
    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmapList.add(bitmap);
        count++;
        return bitmap;
    }
    
    public Bitmap createBitmap(Bitmap source,int x,int y,int width,int height) {
        Bitmap bitmap = Bitmap.createBitmap(source, x, y, width, height);
        bitmapList.add(bitmap);
        count++;
        return bitmap;
    }


    /**
     * Draws the drawable resource scaled to exactly width by height, whatever the resource's own
     * size.
     */
    public Bitmap loadBitmap(int resid, int width,int height,Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(width, height,config);
        Canvas can = new Canvas(bitmap);
        Drawable drawable = resources.getDrawable(resid);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(can);
        bitmapList.add(bitmap);
        count++;
        return bitmap;
    }

    public void dispose() {
        for (Bitmap bmp : bitmapList) {
            bmp.recycle();
            count--;
        }
        bitmapList.clear();
    }
    
    /**
     * Removing the bitmap from the list keeps dispose from recycling it or decrementing the count
     * a second time.
     */
    public void recycle(Bitmap b) {
        b.recycle();
        bitmapList.remove(b);
        count--;
    }

}
