/*
 * Draws game buttons either as text buttons or through the bitmap drawing of GameButton. A text
 * button is a rounded rectangle shaded with one of three colour schemes, with white text centred
 * on it. The typeface and lock image are static and shared by every instance; PremiumBitmap's
 * constructor sets the typeface. drawTextButton is static so that PremiumToggleButton can reuse
 * the same look.
 */
package com.obtatix.premium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.obtatix.android.GameButton;

public class PremiumButton extends GameButton {
	/** ボタン文字 */
	private String text;

	/** ボタン色 0: 金、1: 青、2: 紫 */
	private int color;

	/** フォント */
	private static Typeface typeface;

	public static void setTypeface(Typeface t) {
		typeface = t;
	}

	/** 錠前画像 */
	private static Bitmap lock;

	static void setLock(Bitmap bitmap) {
		lock = bitmap;
	}

	/** 指アイコン */
	private Bitmap finger;

	/**
	 * 文字ボタン
	 * 
	 * @param text
	 *            文字
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 * @param color
	 *            ボタン色 0: 金、1: 青、2: 紫
	 */
	public PremiumButton(String text, int x, int y, int color) {
		// Text buttons always use a fixed 126 by 80 size.
		super(x, y, 126, 80);
		this.text = text;
		this.color = color;
	}

	PremiumButton(Bitmap[] bitmaps) {
		super(bitmaps);
	}

	PremiumButton(Bitmap[] bitmaps, int x, int y) {
		super(bitmaps, x, y);
	}

	/** 指アイコンの設定 */
	void setFinger(Bitmap bitmap) {
		finger = bitmap;
	}

	@Override
	public void reset() {
		// The finger icon is cleared so a reset button shows no hint.
		finger = null;
		super.reset();
	}

	@Override
	protected void draw(Canvas canvas, boolean pushed) {
		if (text != null) {
			drawTextButton(canvas, text, x, y, w, h, color, isDisabled, pushed);
			// A disabled text button shows the lock instead of its text.
			if (isDisabled && lock != null) {
				canvas.drawBitmap(lock, x + 47, y + 15, null);
			}
		} else {
			super.draw(canvas, pushed);
		}

		if (finger != null) {
			canvas.drawBitmap(finger, x + 22, y + 70, null);
		}
	}

	/** 文字ボタンの描画 */
	static void drawTextButton(Canvas canvas, String text, int x, int y, int w,
			int h, int color, boolean disabled, boolean pushed) {
		// Rows are indexed by color, so any value outside 0 to 2 throws. Each row holds the start
		// and end colours for the raised look, then the same pair for the pushed look.
		int[][] colorData = {
				{ Color.rgb(248, 212, 5), Color.rgb(223, 143, 4),
						Color.rgb(167, 107, 3), Color.rgb(186, 156, 4) },
				{ Color.rgb(79, 195, 255), Color.rgb(14, 130, 132),
						Color.rgb(11, 99, 101), Color.rgb(58, 144, 189) },
				{ Color.rgb(240, 112, 237), Color.rgb(152, 59, 168),
						Color.rgb(119, 46, 130), Color.rgb(180, 84, 178) } };

		LinearGradient shade;
		if (!pushed) {
			// The gradient spans only the top half, and CLAMP fills the lower half with the second
			// colour; when pushed, the bottom half is shaded instead.
			shade = new LinearGradient(0, y, 0, y + h / 2,
					colorData[color][0], colorData[color][1],
					Shader.TileMode.CLAMP);
		} else {
			shade = new LinearGradient(0, y + h / 2, 0, y + h,
					colorData[color][2], colorData[color][3],
					Shader.TileMode.CLAMP);
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shade);
		canvas.drawRoundRect(new RectF(x, y, x + w, y + h), 3, 3, paint);

		if (!disabled) {
			paint.reset();
			paint.setTextSize(36);
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setTypeface(typeface);
			int len = text.length();
			// Four characters at 36 px, scaled by 0.75, take 108 px, the width of three, so len
			// becomes 3 to keep the text centred.
			if (len == 4) {
				paint.setTextScaleX(0.75f);
				len = 3;
			}
			// Each character is taken as 36 px wide, so the text starts len*18 left of centre. For
			// w=126 and two characters this gives x+63-36 = x+27; the baseline is y+52 when h is
			// 80.
			canvas.drawText(text, x + w / 2 - len * 18, y + h / 2 + 12, paint);
		}
	}
}
