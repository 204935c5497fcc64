package com.obtatix.mahjong;

/**
 * this class is meant to be immutable
 */
class AICharacter {
	private static final AICharacter[] aiChar = {
		new AICharacter(0, 4, -5),
		new AICharacter(2, 1, -1),
		new AICharacter(5, -5, -5),
		new AICharacter(2, 0, 0),
		new AICharacter(-1, 5, -5),
		new AICharacter(-4, 4, 3),
		new AICharacter(2, 0, 0),
		new AICharacter(3, 3, -3),
		new AICharacter(-2, -2, 3),
		new AICharacter(0, 0, 1),
		new AICharacter(-1, -1, -1),
		new AICharacter(2, 2, -2),
		new AICharacter(0, 2, 2),
		new AICharacter(0, -1, 0),
		new AICharacter(2, 1, 3),
		new AICharacter(1, 1, 1),
		new AICharacter(0, -1, 1),
		new AICharacter(3, 3, 0),
		new AICharacter(0, 1, 1),
	};
	/**
	 * The stored richi is a table entry, not the argument: richi 0 maps to index 4 and gives 11,
	 * and any argument of 5 or more gives 20.
	 */
	private final int[] richiTable = {7, 8, 9, 10, 11, 12, 14, 16, 20};
	private final int richi;
	private final int furo;
	private final int defense;

	/**
	 * All three values are clamped here, so the accessors always return values inside their
	 * ranges.
	 */
	private AICharacter(int richi, int furo, int defense) {
		// the richi value is capped between -4 and 4
		int richiTmp = richi + 4;
		if (richiTmp < 0) richiTmp = 0;
		else if (richiTmp >= richiTable.length) richiTmp = richiTable.length - 1;
		this.richi = richiTable[richiTmp];
		// the furo value is capped between -4 and 4
		if (furo < -4) furo = -4;
		else if (furo >= 4) furo = 4;
		this.furo = furo;
		// the defense value is capped between -5 and 5
		if (defense < -5) defense = -5;
		else if (defense > 5) defense = 5;
		this.defense = defense;
	}

	/**
	 * value must not be negative; only the upper end is clamped.
	 */
	static AICharacter getAICharacter(int value) {
		// values past the end fall back to the last character
		if (value >= aiChar.length) value = aiChar.length - 1;
		return aiChar[value];
	}

	int richi() {
		return richi;
	}

	int furo() {
		return furo;
	}

	int defense() {
		return defense;
	}
}
