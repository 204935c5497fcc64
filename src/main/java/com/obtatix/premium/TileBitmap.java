/*
 * Loads every bitmap the table needs once at construction through GameBitmap and serves them
 * through index getters. Sprite sheets are loaded at a fixed size, sliced with createBitmap, and
 * recycled right after slicing. Each tile style gets a mask extracted from the alpha of its last
 * image. dispose recycles the masks and then calls gameBitmap.dispose.
 */
package com.obtatix.premium;

import android.graphics.Bitmap;

import com.obtatix.android.GameBitmap;
import com.obtatix.mgp.R;

class TileBitmap {
	private Bitmap mat;
	private Bitmap leftFrame;
	private Bitmap leftTile;
	private Bitmap wanpai;
	private Bitmap[] warning;
	private Bitmap[][] px;
	private Bitmap finger;
	private Bitmap[] play;
	private Bitmap[] mask;
	private Bitmap[] mark;
	private Bitmap[] dice;
	private Bitmap[] bone;
	private Bitmap[] back;
	
	private Bitmap[] balloon;
	private Bitmap[][] action;
	private Bitmap[] voice;
	
	private final GameBitmap gameBitmap;
	
	TileBitmap(Premium premium) {
		this.gameBitmap = new GameBitmap(premium);
		this.mat = gameBitmap.loadBitmap(R.drawable.mat, 1070, 720, Bitmap.Config.RGB_565);
		this.leftFrame = gameBitmap.loadBitmap(R.drawable.leftframe, 60, 60, Bitmap.Config.RGB_565);
		this.leftTile = gameBitmap.loadBitmap(R.drawable.lefttile, 8, 7, Bitmap.Config.RGB_565);
		this.finger = gameBitmap.loadBitmap(R.drawable.finger, 46, 62, Bitmap.Config.ARGB_4444);
		
		// tile
		Bitmap bitmap;
		this.px = new Bitmap[6][];
		int[] resource = new int[] {
				R.drawable.pa, R.drawable.pb, R.drawable.pc, R.drawable.pd, R.drawable.ppv, R.drawable.pph 
		};
		// Width and height of one tile per style. Each sheet is a grid 10 tiles wide and 4 high.
		int[][] tile = new int[][] {
				{55, 78}, {75, 67}, {55, 78}, {75, 67}, {83, 115}, {83, 116} 
		};
		for (int k = 0; k < px.length; k++) {
			bitmap = gameBitmap.loadBitmap(
					resource[k], 10 * tile[k][0], 4 * tile[k][1], Bitmap.Config.ARGB_8888);
			// Styles 0 to 3 hold 39 images and styles 4 and 5 hold 38. Image i sits at column i %
			// 10, row i / 10; for example image 23 of style 0 is at (165, 156).
			px[k] = new Bitmap[(k < 4) ? 39 : 38];
			for (int i = 0; i < px[k].length; i++) {
				this.px[k][i] = gameBitmap.createBitmap(
						bitmap, (i % 10) * tile[k][0], (i / 10) * tile[k][1], 
						tile[k][0], tile[k][1]);
			}
			
			// The wanpai image is cut from the style 0 sheet before that sheet is recycled.
			if (k == 0) wanpai = gameBitmap.createBitmap(bitmap, 385, 274, 55, 38);
			gameBitmap.recycle(bitmap);
		}

		// mask
		mask = new Bitmap[px.length];
		for (int i = 0; i < mask.length; i++) {
			// Each mask comes from the last image of its style, index 38 or 37.
			mask[i] = px[i][(i < 4) ? 38 : 37].extractAlpha();
		}
		
		// mark & dice & bone & back 
		bitmap = gameBitmap.loadBitmap(R.drawable.etc, 399, 297, Bitmap.Config.ARGB_8888);
		mark = new Bitmap[16];
		for (int i = 0; i < mark.length; i++) {
			int[] tile2 = new int[] { 0, 144, 72, 207 };
			int w, h;
			// Marks come in groups of four. Even groups are 72x45 and odd groups are 63x54, with
			// the x position taken from tile2; for example i = 5 is group 1 at (144, 54), 63x54.
			if (i / 4 % 2 == 0) {
				w = 72; h = 45;
			} else {
				w = 63; h = 54;
			}
			mark[i] = gameBitmap.createBitmap(
					bitmap, tile2[i / 4], (i % 4) * h, w, h);
		}
		dice = new Bitmap[6];
		for (int i = 0; i < dice.length; i++) {
			// Dice form a 3x2 grid of 27x33 cells starting at x 318; for example i = 4 is at (345,
			// 33).
			dice[i] = gameBitmap.createBitmap(
					bitmap, (i % 3) * 27 + 318, (i / 3) * 33, 
					27, 33);
		}
		// Each row gives x, y, width and height within the sheet.
		int[][] bo = new int[][] { 
				{150, 216, 165, 18}, {270, 0, 18, 129},
				{288, 0, 15, 63}, {303, 0, 15, 63}
		};
		bone = new Bitmap[4];
		for (int i = 0; i < bone.length; i++) {
			this.bone[i] = gameBitmap.createBitmap(
					bitmap, bo[i][0], bo[i][1], bo[i][2], bo[i][3]);
		}
		int[][] ba = new int[][] { 
				{ 48, 213, 48, 84 }, { 96, 216, 54, 81 }, { 0, 213, 48, 84 }
		};
		back = new Bitmap[3];
		for (int i = 0; i < back.length; i++) {
			back[i] = gameBitmap.createBitmap(
					bitmap, ba[i][0], ba[i][1], ba[i][2], ba[i][3]);
		}
		gameBitmap.recycle(bitmap);
		
		// balloon
		this.balloon = new Bitmap[4];
		// The index steps by 2, and each pass loads resource ids balloon1 + i and balloon2 + i
		// into slots i and i + 1.
		for (int i = 0; i < balloon.length; i += 2) {
			this.balloon[i] = gameBitmap.loadBitmap(
					R.drawable.balloon1 + i, 180, 104, Bitmap.Config.ARGB_4444);
			this.balloon[i + 1] = gameBitmap.loadBitmap(
					R.drawable.balloon2 + i, 200, 83, Bitmap.Config.ARGB_4444);
		}
		
		// action
		this.action = new Bitmap[6][];
		for (int i = 0; i < action.length; i++) {
			this.action[i] = loadButtonBitmap(R.drawable.action1 + i, 100, 100);
		}

		// voice
		bitmap = gameBitmap.loadBitmap(R.drawable.action, 180, 588, Bitmap.Config.ARGB_4444);
		voice = new Bitmap[7];
		// Seven strips of 84 px each fill the 588 px sheet.
		for (int i = 0; i < voice.length; i++)
			voice[i] = gameBitmap.createBitmap(bitmap, 0, (i * 84), 180, 84);
		gameBitmap.recycle(bitmap);

		// play
		this.play = loadButtonBitmap(R.drawable.play, 100, 100);
		
		// warning
		this.warning = new Bitmap[3];
		for (int i = 0; i < warning.length; i++) {
			warning[i] = gameBitmap.loadBitmap(
					R.drawable.warning1 + i, 90, 80, Bitmap.Config.ARGB_4444);
		}
	}
	
	void loadFace(Character c) {
		c.loadFace(gameBitmap, 3);
	}

	void dispose() {
		// Masks are recycled here directly, and the other bitmaps are left to gameBitmap.dispose.
		for (Bitmap b: mask)
			b.recycle();
		gameBitmap.dispose();
		mat = null;
		System.gc();
	}

	/**
	 * The sheet stacks two h-high states: index 0 is the top half and index 1 the bottom.
	 */
	private Bitmap[] loadButtonBitmap(int id, int w, int h) {
		Bitmap[] ret = new Bitmap[2];
		Bitmap t = gameBitmap.loadBitmap(id, w, h * 2, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < ret.length; i++) {
			ret[i] = gameBitmap.createBitmap(t, 0, h * i, w, h);
		}
		t.recycle();
		return ret;
	}
	
	Bitmap getMat() {
		return mat;
	}
	
	Bitmap getLeftFrame() {
		return leftFrame;
	}
	
	Bitmap getLeftTile() {
		return leftTile;
	}
	
	Bitmap[] getAction(int v) {
		return action[v];
	}
	
	/**
	 * c is the style row, and p is an index such as one produced by Tile.getCode.
	 */
	Bitmap getTile(int c, int p) {
		return px[c][p];
	}
	
	Bitmap getMask(int c) {
		return mask[c];
	}
	
	Bitmap getWanpai() {
		return wanpai;
	}
	
	Bitmap getWarning(int n) {
		return warning[n];
	}
	
	Bitmap getFinger() {
		return finger;
	}
	
	Bitmap[] getPlay() {
		return play;
	}
	
	Bitmap getMark(int c) {
		return mark[c];
	}
	
	Bitmap getDice(int r) {
		return dice[r];
	}
	
	Bitmap getBone(int n) {
		return bone[n];
	}
	
	Bitmap getBack(int n) {
		return back[n];
	}
	
	Bitmap getBalloon(int nChar) {
		return balloon[nChar];
	}
	
	Bitmap getVoice(int rank) {
		return voice[rank];
	}
}
