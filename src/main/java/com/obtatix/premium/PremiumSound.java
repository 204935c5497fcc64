/*
 * Wraps GameAudio with indexed sound tables. Fourteen voice clips load as sound/0 to sound/13.ogg,
 * and effects follow them, so TAPAI is sound/14.ogg. Music is chosen by enum ordinal plus 16, so
 * OPENING (ordinal 9) plays music/25.mid. Volumes come in as 0 to 100 and are stored as fractions.
 */
package com.obtatix.premium;

import com.obtatix.android.GameAudio;

/**
 * サウンド再生機能を提供
 */
class PremiumSound {
	/** ゲームサウンド */
	private final GameAudio audio;

	private int[] sound;
	private int[] voice;

	private float musicVolume = 0.8f;
	private float soundVolume = 1.0f;

	PremiumSound(GameAudio audio) {
		this.audio = audio;
		sound = new int[SOUND.values().length];
		// 女性形と男性形の2組
		voice = new int[14];

		for (int i = 0; i < voice.length; i++) {
			voice[i] = audio.loadSound("sound/" + i + ".ogg");
		}
		for (int i = 0; i < sound.length; i++) {
			sound[i] = audio.loadSound("sound/" + (i + voice.length) + ".ogg");
		}
	}

	void setSoundVolume(int volume) {
		// The value is only stored and is applied on the next play call.
		soundVolume = volume / 100.0f;
	}

	void setMusicVolume(int volume) {
		musicVolume = volume / 100.0f;
		audio.setVolume(musicVolume);
	}

	/** 効果音 */
	enum SOUND {
		TAPAI, DORA, FURO
	};

	/**
	 * 効果音の再生
	 * 
	 * @param se
	 *            SOUND.XXX
	 */
	void playSound(SOUND se) {
		audio.playSound(sound[se.ordinal()], soundVolume);
	}

	/** ボイス */
	enum VOICE {
		CHI, PON, KAN, RON, RICHI, TSUMO, TAOPAI
	};

	/**
	 * ボイスの再生
	 * 
	 * @param vo
	 *            VOICE.XXX
	 * @param female
	 *            女性形にするか
	 */
	void playVoice(VOICE vo, boolean female) {
		// Female clips fill indices 0 to 6 and male clips 7 to 13; for example, a male RON plays
		// voice[7+3] = voice[10].
		audio.playSound(voice[(female ? 0 : 7) + vo.ordinal()], soundVolume);
	}

	/** BGM */
	enum MUSIC {
		YAKUMAN, HORA, HOJU, TSUMO, RON, PINCH, DOBON, WIN, LOSE, OPENING
	};

	/**
	 * BGMの再生
	 * 
	 * @param music
	 *            MUSIC.XXX
	 */
	void playMusic(MUSIC music) {
		audio.playMusic("music/" + (music.ordinal() + 16) + ".mid", musicVolume);
	}

	void stopMusic() {
		audio.stopMusic();
	}

	void waitMusic() {
		audio.waitMusic();
	}

	boolean isPlaying() {
		return audio.isPlaying();
	}

	void cancelWait() {
		audio.cancelWait();
	}
}
