/*
 * Settings screen built from R.xml.preferences. It restarts the game from scratch or from a chosen
 * day, opens help and the puzzle test, sells the full version, and keeps the BGM in step with the
 * saved settings. Changes to the default SharedPreferences reach onSharedPreferenceChanged only
 * between onResume and onPause, and onPause reloads every setting into GameManager. The
 * BillingManager is shared with StartActivity through GameManager.pendingScene; this screen
 * creates it if it is missing. Back is intercepted to ask before the process is killed.
 */
package jp.fentara.oneweekgame002;

import data.DbSetup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;

import jp.fentara.oneweekgame002.puzzle.PuzzleTestActivity;

public class PreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		BillingManager.PurchaseCallback {

	private static final String TAG = PreferencesActivity.class.getSimpleName();
	/**
	 * Set while onSharedPreferenceChanged runs, so a nested call returns at once instead of
	 * recursing.
	 */
	private boolean handlingChange = false;

	// 新規ゲーム開始ダイアログ
	private void showRestartDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.alert_title_restart_game);
		alertDialog.setMessage(R.string.alert_restart_game);

		alertDialog.setPositiveButton(R.string.alert_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						restartGame();
					}
				});

		alertDialog.setNegativeButton(R.string.alert_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// off
					}
				});

		alertDialog.setCancelable(true);
		AlertDialog dialog = alertDialog.create();

		dialog.show();
	}

	/**
	 * Wipes progress with resetGame, then returns to the title screen; CLEAR_TOP removes any
	 * activities above StartActivity if it is already in the task.
	 */
	private void restartGame() {

		GameManager game = GameManager.getInstance();
		game.resetGame();
		Intent i = new Intent(PreferencesActivity.this, StartActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	/**
	 * Unlike restartGame, calls only setDay, with a value from 1 to 7 given by
	 * showRestartDayDialog, then returns to the title screen.
	 */
	private void restartFromDay(int day) {

		GameManager game = GameManager.getInstance();
		game.setDay(day);
		Intent i = new Intent(PreferencesActivity.this, StartActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	private void showRestartDayDialog() {
		// Seven entries labelled 1日目 to 7日目. The tapped index which runs from 0 to 6, so which + 1
		// maps the first entry to day 1.
		final int CONTENT_NUM = 7;

		CharSequence[] contents = new CharSequence[CONTENT_NUM];
		for (int i = 0; i < CONTENT_NUM; i++) {
			contents[i] = String.format("%d日目", i + 1);
		}

		Resources res = getResources();
		// Built on getParent(), the activity hosting this one, as are the help and puzzle-test
		// intents, so this screen needs such a host.
		AlertDialog.Builder dlg = new AlertDialog.Builder(getParent());
		dlg.setTitle(res.getString(R.string.restartDay))
				.setItems(contents, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						restartFromDay(which + 1);
					}
				})
				.setPositiveButton(res.getString(R.string.close), null)
				.show();
	}

	@Override
	public void onPurchaseResult(boolean owned) {
		if (owned) {
			// disable the purchase button
			disablePurchasePreference();
		}
	}

	@Override
	public void onRestoreResult(boolean success) {
		
	}

	/**
	 * Needs a preference with key "purchase" on the loaded screen, so it may only run after
	 * addPreferencesFromResource. Runs once the full version is owned, which also opens its
	 * entries.
	 */
	public void disablePurchasePreference() {
		Preference pref = getPreferenceScreen().findPreference(
				"purchase");
		pref.setEnabled(false);
		// 日を選んでやり直す・パズルテストは製品版のみ
		getPreferenceScreen().findPreference("game_restart_debug").setEnabled(true);
		getPreferenceScreen().findPreference("puzzletest").setEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameManager game = GameManager.getInstance();

		addPreferencesFromResource(R.xml.preferences);

		// デフォルト値の設定
		DbSetup.setDefaultValues(R.xml.preferences, false);

		// preferencesの値を読み込む
		SharedPreferences prefs = DbSetup.getSharedPreferences(
				"_has_set_default_values", 0);

		// preferences値が設定されたかチェック
		boolean hasSetDefaultValues = prefs.getBoolean(
				"_has_set_default_values", false);
		// Only logs: when the flag is missing, the screen still opens with whatever values are
		// stored.
		if (!hasSetDefaultValues) {
			// 未設定
			Log.e(TAG, "Default values were not set?!");
		}
		
		// Before purchase, the shared BillingManager is created if needed so the purchase entry
		// has one to call. After purchase, the entry is disabled and the full-version entries are
		// enabled.
		if (!game.isPurchased) {
			if (game.pendingScene == null) {
				game.pendingScene = new BillingManager(this);
			}
		} else {
			// disable the purchase button
			disablePurchasePreference();
		}
	}

	@Override
	protected void onDestroy() {

		BillingManager billing = GameManager.getInstance().pendingScene;
		if (billing != null) {
			billing.onResume();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back does not close the screen; it asks first. Yes sends the task to the background
			// and kills the whole process, and returning true stops the default Back handling.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(R.string.alert_close_game);

			alertDialog.setPositiveButton(R.string.alert_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							moveTaskToBack(true);
							Process.killProcess(Process.myPid());
							finish();
						}
					});

			alertDialog.setNegativeButton(R.string.alert_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// off
						}
					});
			alertDialog.setCancelable(true);

			AlertDialog dialog = alertDialog.create();

			dialog.show();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops change callbacks while paused, then copies every stored setting into GameManager
		// so edits made on this screen take effect.
		DbSetup.getDefaultSharedPreferences().unregisterOnSharedPreferenceChangeListener(
				this);
		GameManager game = GameManager.getInstance();
		game.loadSettingsFromPrefs();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		Log.d(TAG, "Preference clicked:" + preference.toString());
		
		// Keys are matched exactly. Each handled key returns true so the default click handling is
		// skipped; any other key falls through to the superclass.
		if (preference.getKey().compareTo("game_restart") == 0) {

			showRestartDialog();
			return true;
		} else if (preference.getKey().compareTo("game_restart_debug") == 0) {

			showRestartDayDialog();
			return true;
		} else if (preference.getKey().compareTo("help") == 0) {
			Intent i = new Intent(this.getParent(), HelpActivity.class);
			startActivity(i);
			return true;
		} else if (preference.getKey().compareTo("puzzletest") == 0) {
			Intent i = new Intent(this.getParent(), PuzzleTestActivity.class);
			startActivity(i);
			return true;
		} else if (preference.getKey().compareTo("purchase") == 0) {
			// This activity is passed as the callback that onPurchaseResult implements.
			GameManager.getInstance().pendingScene.purchaseUnlock(this, this);
			return true;
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so only changes made while this screen is in
		// front are handled.
		DbSetup.getDefaultSharedPreferences().registerOnSharedPreferenceChangeListener(
				this);
		
		BillingManager billing = GameManager.getInstance().pendingScene;
		if (billing != null) {
			billing.onPause(this);
		}
	}

	/**
	 * Called when a shared preference is changed, added, or removed. This may
	 * be called even if a preference is set to its existing value.
	 * 
	 * <p>This callback will be run on your main thread.
	 * 
	 * BGM音量が変わったら設定を読み込んで適用し、BGMが無効にされたらBGMを止める
	 * 
	 * @param prefs
	 *            The {@link SharedPreferences} that received the change.
	 * @param key
	 *            The key of the preference that was changed, added, or removed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		if (handlingChange)
			return;
		
		handlingChange = true;

		GameManager game = GameManager.getInstance();
		if (key != null) {
			// bgmLevel reloads the settings first so updateBgmVolume uses the new level. Turning
			// disableBGM on stops the music; turning it off does nothing here.
			if (key.equalsIgnoreCase("bgmLevel")) {
				game.loadSettingsFromPrefs();
				game.updateBgmVolume();

			} else if (key.equalsIgnoreCase("disableBGM") && prefs.getBoolean(key,false)) {
				
				// BGMを止める
				game.stopBgm();
			}
				
		}

		try {
			String value;
			// A non-string value such as a boolean makes getString throw ClassCastException, and
			// it is logged as (not string).
			try {
				if (!prefs.contains(key))
					value = "(not set)";
				else
					value = prefs.getString(key, "");
			} catch (ClassCastException e) {
				value = "(not string)";
			}

			Log.d(TAG, "onSharedPreferenceChanged: " + key + "='" + value
					+ "'");

			// Records the change time. This write is itself a preference change, which the
			// handlingChange guard keeps from re-entering the handling above.
			prefs.edit().putLong("preferences_change_time",
					System.currentTimeMillis()).commit();

		} finally {
			handlingChange = false;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		
		BillingManager billing = GameManager.getInstance().pendingScene;

		if (billing != null) {
			// Hands this activity to the shared BillingManager as both context and
			// PurchaseCallback while it is started.
			billing.attach(this, this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		BillingManager billing = GameManager.getInstance().pendingScene;
		if (billing != null) {
			billing.onDestroy();
		}
	}
}
