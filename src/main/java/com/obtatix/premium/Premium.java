/*
 * Hosts the premium game activity. onCreate reads whether the player is registered and builds the
 * sound, bitmap, config and save helpers that the screens fetch through the getters. Unregistered
 * players get a one-hour wait between free plays once they have more than three matches; the start
 * time of the last play is kept in a private file. Lifecycle methods pair the wake lock with the
 * foreground period and write the save on pause. Each screen-switch method stops music before
 * installing a new screen.
 */
package com.obtatix.premium;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.obtatix.android.GameActivity;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mgp.TopMenu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Premium extends GameActivity {
	/** ボタン間隔 */
	static final int BUTTON_INTERVAL = 90;

	/** ファイル名 */
	private static final String file = "lastplayed.sav";

	/** ゲーム設定 */
	private Config config;
	static final int BACK_BUTTON_X = 40;
	static final int BACK_BUTTON_Y = 605;

	/** データ */
	private Save save;

	/** 描画用 */
	private PremiumBitmap premiumBitmap;

	/** 最終プレイ時刻 */
	private long lastPlayed;

	/** スリープモード解除 */
	private PowerManager.WakeLock wakeLock;

	/** サウンド再生 */
	private PremiumSound sound;

	/** 会員か否か */
	private boolean isRegistered;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// A missing extra defaults to false, so the player is treated as restricted.
		isRegistered = getIntent().getBooleanExtra("registered", false);

		sound = new PremiumSound(audio);
		premiumBitmap = new PremiumBitmap(this);
		config = new Config(this);
		save = new Save(this);

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Created once here, but held only between onResume and onPause.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"Obtatix");

		setConfigView(config);

		if (!isRegistered) {
			// If the file is missing or unreadable, lastPlayed stays 0, and getDelay then always
			// yields 0.
			loadLastPlayed();
		}
	}

	/**
	 * プレイ時間の保存
	 */
	private synchronized void saveLastPlayed() {
		DataOutputStream out = null;
		try {
			// The file holds one long and is replaced on each write.
			out = new DataOutputStream(openFileOutput(file, MODE_PRIVATE));

			out.writeLong(lastPlayed);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * プレイ時間の読み込み
	 */
	private void loadLastPlayed() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(openFileInput(file));

			lastPlayed = in.readLong();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 無料プレイの待ち時間
	 * 
	 * @return 待ち時間（秒）
	 */
	int getDelay() {
		int delay = 0;
		// Registered players and anyone with 3 or fewer career matches get no wait.
		if (!isRegistered && save.getUser().getCareerStats().matchCnt() > 3) {
			// 3600000 ms is one hour. For example, a last play 600000 ms ago gives (3600000 -
			// 600000) / 1000 = 3000 seconds; once the hour has passed the value goes negative and
			// is clamped to 0.
			delay = (int) ((lastPlayed + 3600000 - System.currentTimeMillis()) / 1000);
			if (delay < 0)
				delay = 0;
		}
		return delay;
	}

	/**
	 * 無料プレイの時間消費
	 */
	void consumeCredit() {
		if (!isRegistered) {
			// Stamping the current time restarts the one-hour wait, and writing it at once lets
			// the wait survive a process restart.
			lastPlayed = System.currentTimeMillis();
			saveLastPlayed();
		}
	}

	/** 無料プレイ制限中か否か */
	@Override
	public boolean isRestricted() {
		return !isRegistered;
	}

	/** 会員登録へ */
	void register() {
		finish();

		Intent intent = new Intent(this, TopMenu.class);
		intent.putExtra("register", true);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();

		Intent intent = new Intent(this, TopMenu.class);
		// The extra tells TopMenu that the player is leaving, not registering.
		intent.putExtra("quit", true);
		startActivity(intent);
	}

	/** デバッグモードのON/OFF */
	void toggleDebugMode() {
		isDebug = !isDebug;
		config.setDebugMode(isDebug);
	}

	@Override
	protected void onResume() {
		// Acquiring here and releasing in onPause keeps the lock balanced, so the screen is held
		// on only while the activity is in the foreground.
		wakeLock.acquire();
		save.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The save is written before the lock is released and before the superclass pauses.
		save.write(true);
		wakeLock.release();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		premiumBitmap.dispose();
		super.onDestroy();
	}

	/** 設定項目取得 */
	Config getConfig() {
		return config;
	}

	@Override
	public GameScreen getStartScreen() {
		return new MenuScreen(this);
	}

	/** セーブデータ */
	Save getSave() {
		return save;
	}

	/** プレミアムビットマップ */
	PremiumBitmap getPremiumBitmap() {
		return premiumBitmap;
	}

	/** サウンド */
	PremiumSound getSound() {
		return sound;
	}

	/** メニュー画面へ */
	void menuScreen() {
		audio.stopMusic();
		setScreen(new MenuScreen(this));
	}

	/** 成績画面へ */
	void statsScreen() {
		audio.stopMusic();
		setScreen(new StatsScreen(this));
	}

	/** メンバー管理画面へ */
	void memberScreen() {
		audio.stopMusic();
		setScreen(new MemberScreen(this));
	}

	/** 対戦画面へ */
	void startGame() {
		audio.stopMusic();
		setScreen(new TableScreen(this));
	}

	/** ルール画面へ */
	void ruleScreen() {
		audio.stopMusic();
		setScreen(new RuleScreen(this));
	}

	/** イベント画面へ */
	void eventScreen(boolean isStart) {
		audio.stopMusic();
		setScreen(new EventScreen(this, isStart));
	}

	/** シミュレーション対戦へ */
	void simMatch() {
		audio.stopMusic();
		setScreen(new SimMatch(this));
	}

	/** 押下動作再現 */
	void offerTouch(GameButton button, int t) {
		// Replays a tap at the button's centre: DOWN at time t, then UP 200 later.
		offerTouch(TouchListner.Event.DOWN, button.getRect().centerX(),
				button.getRect().centerY(), t);
		offerTouch(TouchListner.Event.UP, button.getRect().centerX(),
				button.getRect().centerY(), t + 200);
	}
}
