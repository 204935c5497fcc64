package com.obtatix.premium;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.obtatix.android.GameToggleButton;

/**
 * Text toggle button, drawn like PremiumButton but without the lock or finger overlays.
 */
class PremiumToggleButton extends GameToggleButton {
	/** ボタン文字 */
	private String text;

	/** ボタン色 0: 金、1: 青、2: 紫 */
	private int color;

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
	PremiumToggleButton(String text, int x, int y, int color) {
		super(x, y, 126, 80);
		this.text = text;
		this.color = color;
	}

	PremiumToggleButton(Bitmap[] bitmaps) {
		super(bitmaps);
	}

	@Override
	protected void draw(Canvas canvas, boolean pushed) {
		if (text != null) {
			// Shares PremiumButton's look, so both buttons stay identical.
			PremiumButton.drawTextButton(canvas, text, x, y, w, h, color,
					isDisabled, pushed);
		} else {
			super.draw(canvas, pushed);
		}
	}
}
