package com.obtatix.premium;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 分子,分母ペア用
 */
class Ratio {
	/** 分子 */
	int numerator;

	/** 分母 */
	int denominator;

	/**
	 * コンストラクタ
	 */
	Ratio() {
	}

	/**
	 * コンストラクタ
	 * 
	 * @param numerator
	 *            分子
	 * @param denominator
	 *            分母
	 */
	Ratio(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	/**
	 * 最大値の更新
	 * 
	 * @param numerator
	 *            分子
	 * @param denominator
	 *            分母
	 */
	void updateMax(int numerator, int denominator) {
		// A zero denominator means empty and accepts the first value. Cross-multiplication
		// compares without division and assumes positive denominators. Example: 1/3 vs 2/5 gives 6
		// > 5, so it is replaced.
		if (this.denominator == 0
				|| this.denominator * numerator > this.numerator * denominator) {
			this.numerator = numerator;
			this.denominator = denominator;
		}
	}

	/**
	 * 最小値の更新
	 * 
	 * @param numerator
	 *            分子
	 * @param denominator
	 *            分母
	 */
	void updateMin(int numerator, int denominator) {
		if (this.denominator == 0
				|| this.denominator * numerator < this.numerator * denominator) {
			this.numerator = numerator;
			this.denominator = denominator;
		}
	}

	/** 読み込み */
	void read(DataInputStream in) throws IOException {
		// The read order must match write: numerator, then denominator.
		numerator = in.readInt();
		denominator = in.readInt();
	}

	/** 書き込み */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(numerator);
		out.writeInt(denominator);
	}
}
