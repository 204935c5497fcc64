package com.obtatix.premium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.obtatix.android.GameBitmap;
import com.obtatix.mgp.R;

import java.util.Formatter;

/**
 * 成績などの数値表示機能と描画機能を提供
 */
public class PremiumBitmap {
	/** ゲームビットマップ */
	private final GameBitmap gameBitmap;

	private Typeface kanji;
	private Typeface number;

	private Bitmap[] user;

	/** 数字サイズ */
	private static final float NUMBER_SIZE = 35;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	PremiumBitmap(Context context) {
		gameBitmap = new GameBitmap(context);

		user = new Bitmap[9];
		for (int i = 0; i < user.length; i++) {
			// Expects user0 to user8 to have consecutive resource ids.
			user[i] = gameBitmap.loadBitmap(R.drawable.user0 + i, 100, 100,
					Bitmap.Config.ARGB_8888);
		}

		// If a font asset fails to load, its field stays null.
		try {
			kanji = Typeface.createFromAsset(context.getAssets(),
					"font/DF-PopMix-W4.ttc");
		} catch (RuntimeException e) {
		}
		try {
			number = Typeface.createFromAsset(context.getAssets(),
					"font/ArnoPro-Regular.otf");
		} catch (RuntimeException e) {
		}

		// All PremiumButton instances share this typeface.
		PremiumButton.setTypeface(kanji);
	}

	/**
	 * ゲームビットマップの終了処理
	 */
	void dispose() {
		gameBitmap.dispose();
	}

	/**
	 * 名前表示用フォントの取得
	 * 
	 * @return 名前表示用フォント
	 */
	Typeface getKanji() {
		return kanji;
	}

	/**
	 * 数字表示用フォントの取得
	 * 
	 * @return 数字表示用フォント
	 */
	Typeface getNumber() {
		return number;
	}

	Bitmap getUser(int i) {
		return user[i];
	}

	/**
	 * 数字の描画
	 * 
	 * @param canvas
	 *            Canvas
	 * @param score
	 *            スコア
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 * @param sign
	 *            プラスにも符号を表示
	 */
	void drawNumber(Canvas canvas, int score, int x, int y, boolean sign) {
		// Keeps the original sign, because score is made positive for digit extraction.
		int score1 = score;
		int n = 0;
		Paint paint = new Paint();
		paint.setTypeface(number);
		paint.setAntiAlias(true);
		paint.setTextSize(NUMBER_SIZE);
		if (score < 0)
			score = -score;
		// Digits are drawn right to left from x, 18 px each, so the number ends at x. Zero still
		// draws one "0".
		do {
			n++;
			// Only one separator, 10 px wide, before the fourth digit from the right. Example:
			// 12345 is drawn as "12,345".
			if (n == 4) {
				x -= 10;
				canvas.drawText(",", x, y, paint);
			}
			String num = score % 10 + "";
			x -= 18;
			canvas.drawText(num, x, y, paint);
			score /= 10;
		} while (score > 0);
		// The sign goes one digit width left of the leading digit. "+" is skipped for zero.
		if (score1 < 0) {
			canvas.drawText("-", x - 18, y, paint);
		} else if (sign && score1 > 0) {
			canvas.drawText("+", x - 18, y, paint);
		}
	}

	/**
	 * 赤字で数字の描画
	 * 
	 * @param canvas
	 *            Canvas
	 * @param score
	 *            スコア
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 * @param sign
	 *            プラスにも符号を表示
	 */
	void drawNumberL(Canvas canvas, int score, int x, int y, boolean sign) {
		int score1 = score;
		Paint paint = new Paint();
		paint.setTypeface(number);
		paint.setAntiAlias(true);
		paint.setColor(0xffc00000);
		paint.setTextSize(NUMBER_SIZE);
		if (score < 0)
			score = -score;
		// Same right-to-left layout as drawNumber, but in red and without the separator.
		do {
			String num = score % 10 + "";
			x -= 18;
			canvas.drawText(num, x, y, paint);
			score /= 10;
		} while (score > 0);
		if (score1 < 0) {
			canvas.drawText("-", x - 18, y, paint);
		} else if (sign && score1 > 0) {
			canvas.drawText("+", x - 18, y, paint);
		}
	}

	/**
	 * 平均の計算と描画
	 * 
	 * @param canvas
	 *            Canvas
	 * @param numerator
	 *            分子
	 * @param denominator
	 *            分母
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 */
	void drawAverage(Canvas canvas, int numerator, int denominator, int x, int y) {
		// Nothing is drawn for a zero denominator. Example: 3/8 shows "37.5%".
		if (denominator != 0) {
			Formatter fmt = new Formatter();
			drawNumberText(canvas,
					fmt.format("%.1f%%", (float) numerator * 100 / denominator)
							.toString(), x, y);
			fmt.close();
		}
	}

	/**
	 * 平均の計算と描画
	 * 
	 * @param canvas
	 *            Canvas
	 * @param numerator
	 *            分子
	 * @param denominator
	 *            分母
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 */
	void drawAverageNumber(Canvas canvas, int numerator, int denominator,
			int x, int y, boolean sign) {
		if (denominator != 0) {
			Formatter fmt = new Formatter();
			// With sign, two decimals and an explicit sign, e.g. -5/4 shows "-1.25". Without sign,
			// one decimal, e.g. 7/2 shows "3.5".
			drawNumberText(canvas,
					fmt.format(sign ? "%+.2f" : "%.1f",
							(float) numerator / denominator).toString(), x, y);
			fmt.close();
		}
	}

	/**
	 * 数字文字列の描画
	 * 
	 * @param canvas
	 *            Canvas
	 * @param text
	 *            文字列
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 */
	private void drawNumberText(Canvas canvas, String text, int x, int y) {
		Paint paint = new Paint();
		paint.setTypeface(number);
		paint.setAntiAlias(true);
		paint.setTextSize(NUMBER_SIZE);
		// Right-aligned at x, matching drawNumber, whose digits also end at x.
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(text, x, y, paint);
	}

	/**
	 * ウィンドウ描画
	 * 
	 * @param canvas
	 *            Canvas
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 * @param w
	 *            幅
	 * @param h
	 *            高さ
	 */
	void drawWindow(Canvas canvas, int x, int y, int w, int h) {
		Paint paint = new Paint();
		// The shadow is drawn first. The gradient then covers the same rectangle, so only the
		// offset shadow stays visible.
		paint.setShadowLayer(4, 4, 4, 0xFF000000);
		canvas.drawRect(new RectF(x, y, x + w, y + h), paint);
		paint.setShadowLayer(0, 0, 0, 0);
		// Vertical gradient from the top edge to the bottom edge.
		Shader shader = new LinearGradient(0, y, 0, y + h, 0xFFFFE0C0,
				0xFFE8B090, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		canvas.drawRect(new RectF(x, y, x + w, y + h), paint);
	}

	/**
	 * プレート描画
	 * 
	 * @param canvas
	 *            Canvas
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 * @param w
	 *            幅
	 * @param h
	 *            高さ
	 */
	void drawPlate(Canvas canvas, int x, int y, int w, int h) {
		Paint paint = new Paint();
		// Same shadow-then-fill order as drawWindow, with a different gradient.
		paint.setShadowLayer(4, 4, 4, 0xFF000000);
		canvas.drawRect(new RectF(x, y, x + w, y + h), paint);
		paint.setShadowLayer(0, 0, 0, 0);
		Shader shader = new LinearGradient(0, y, 0, y + h, 0xFFFFE8B4,
				0xFFFFD25F, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		canvas.drawRect(new RectF(x, y, x + w, y + h), paint);
	}

	/**
	 * 漢字名の描画
	 * 
	 * @param canvas
	 *            Canvas
	 * @param name
	 *            名前
	 * @param x
	 *            x座標
	 * @param y
	 *            y座標
	 * @param size
	 *            文字サイズ
	 * @param right
	 *            4文字幅の中で中央寄せするか
	 */
	void drawName(Canvas canvas, String name, int x, int y, int size,
			boolean right) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setTypeface(kanji);
		int right_x = x;
		// Shifts by half a character per missing character, so a name is positioned as if it were
		// 4 characters. Example: size 30 and 2 characters adds 30 px. Longer names shift left.
		if (right)
			right_x += (4 - name.length()) * size / 2;
		canvas.drawText(name, right_x, y, paint);
	}
}
