/*
 * Represents one tile or table piece drawn at a fixed position, with its bitmap picked at
 * construction from a shared static TileBitmap. setTileBitmap must run before any Tile is built.
 * Vertical and horizontal tiles take consecutive hand indexes from a static counter that
 * resetUpTile sets back to zero. setUpTile sets bitmasks over those indexes, and draw uses them to
 * dim, raise or slightly lift each hand tile. compareTo orders tiles by x + 2y, then by x.
 */
package com.obtatix.premium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Tile implements Comparable<Tile> {
	/**
	 * Types 0 to 3 are not matched by the switch. They reach the default branch, which uses the
	 * type directly as the bitmap and mask row.
	 */
	final static int TILE_N = 0;
	
	final static int TILE_V = 4;
	final static int TILE_H = 5;
	final static int TILE_W = 6;
	final static int TILE_B = 7;
	
	final static int MARK = 8;
	final static int DICE = 9;
	final static int BONE = 10;
	
	private static TileBitmap tileBitmap;
	
	/**
	 * Bit n of offTile, upTile and replayTile refers to the tile with hand index n.
	 */
	private static int offTile;
	private static int upTile;
	private static boolean indirectFlag;
	private static int replayTile;
	
	private final Bitmap bitmap;
	private Bitmap alpha;
	private final int x;
	private final int y;
	
	private final int hand;
	private boolean isIndirect;
	/**
	 * Shared by all tiles and assigned in construction order, so the hand must be built in display
	 * order after resetUpTile.
	 */
	private static int handCnt;
	
	Tile(int type, int code, int x, int y, boolean isIndirect) {
		int hand = -1;
		this.isIndirect = isIndirect;
		switch (type) {
		case TILE_V:
			this.bitmap = tileBitmap.getTile(TILE_V, getCode(code));
			this.alpha = tileBitmap.getMask(TILE_V);
			hand = handCnt;
			handCnt++;
			break;
		case TILE_H:
			this.bitmap = tileBitmap.getTile(TILE_H, getCode(code));
			this.alpha = tileBitmap.getMask(TILE_H);
			hand = handCnt;
			handCnt++;
			break;
		case TILE_W:
			this.bitmap = tileBitmap.getWanpai();
			break;
		case TILE_B:
			int[][] tile = new int[][] { 
					{28, -17}, {0, -20}, {0, -17} 
			};
			// code runs from 1 to 3 and picks both the back image and its offset; for example code
			// 1 shifts the tile 28 right and 17 up.
			x = x + tile[code - 1][0];
			y = y + tile[code - 1][1];
			this.bitmap = tileBitmap.getBack(code - 1);
			break;
		case MARK:
			this.bitmap = tileBitmap.getMark(code);
			break;
		case DICE:
			this.bitmap = tileBitmap.getDice(code);
			break;
		case BONE:
			this.bitmap = tileBitmap.getBone(code);
			break;
		default:
			this.bitmap = tileBitmap.getTile(type, getCode(code));
			this.alpha = tileBitmap.getMask(type);
			break;
		}
		
		this.x = x;
		this.y = y;
		this.hand = hand;
	}
	
	static void setTileBitmap(TileBitmap tileBitmap) {
		Tile.tileBitmap = tileBitmap;
	}

	static int getCode(int n) {
		// Removes 7 codes per block of 16. For example n = 1 gives 0, and n = 17 gives 17 - 8 = 9.
		// A negative result (n = 0) maps to index 37.
		int m = n - (n / 16 * 7 + 1);
		return (m < 0) ? 37 : m;
	}
	
	static void resetUpTile() {
		handCnt = 0;
	}
	
	static void setUpTile(int n, int o, int r, boolean f) {
		upTile = n;
		offTile = o;
		replayTile = r;
		indirectFlag = f;
	}
	
	/**
	 * A tile is dimmed by an alpha-mask overlay in translucent black when the global indirect flag
	 * and its own flag are both set, or when its offTile bit is set. Otherwise it is raised 60 px
	 * if its upTile bit is set, or else 10 px if its replayTile bit is set.
	 */
	void draw(Canvas canvas) {
		if ((indirectFlag && isIndirect) || 
			(hand >= 0 && (offTile & (1 << hand)) != 0)) {
			canvas.drawBitmap(bitmap, x, y, null);
			Paint p = new Paint();
			p.setColor(0x38000000);
			canvas.drawBitmap(alpha, x, y, p);
		} else
			canvas.drawBitmap(bitmap, x, y + (hand >= 0 && (upTile & (1 << hand)) != 0 ? -60 : (replayTile & (1 << hand)) != 0 ? -10 : 0), null);
	}

	@Override
	public int compareTo(Tile another) {
		// For example (10, 5) and (0, 10) both have key 20, so the tie is broken by x and (10, 5)
		// sorts after.
		if (x + y * 2 == another.x + another.y * 2)
			return x - another.x;
		else return x + y * 2 - another.x - another.y * 2;
	}
}
