/*
 * Robolectric tests that open TabHostActivity and reach its four tabs through tab(), which
 * switches the current tab and waits for game work before returning the embedded activity. The
 * records tests select rows and press the remember and forget buttons, then check GameManager's
 * saved tweets and the clue selected for the map scene. The settings tests reach preference rows
 * through click() and slide(), which locate a row by its key with position() and then click it or
 * touch its slider. A final test pages through the help screen by tapping it.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.util.EnumSet;
import java.util.List;

import jp.fentara.oneweekgame002.GameManager.DayTweet;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.PuzzleTestActivity;
import jp.fentara.oneweekgame002.scene.Scene05_0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The tab host as the player reaches it, and the records and settings tabs inside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.RealParent.class, Host.RealGroup.class, Host.RealTabs.class, Host.RealTabHost.class, Host.RealTabSpec.class })
public class TabsTest {

	static Activity tab(TabHostActivity tabs, int index) throws InterruptedException {
		// Switching tabs creates or resumes the tab's activity through the LocalActivityManager.
		// That manager's current activity is the screen the tab shows.
		tabs.getTabHost().setCurrentTab(index);
		Host.waitForGame();
		return tabs.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void fourTabsEachOpenTheirScreen() throws Exception {
		Host.startGame(12).setPlayerName("タロウ");
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		Host.waitForGame();
		Host.saveScreen(tabs, "tabs");
		TabHost host = tabs.getTabHost();
		// Each tab label must match, in order, the activity its tab opens: home, records, map and
		// settings.
		assertEquals(4, host.getTabWidget().getTabCount());
		String[] labels = { "ホーム", "記録", "地図", "設定" };
		Class<?>[] screens = { TweetListActivity.class, RecordListActivity.class, MapActivity.class, PreferencesActivity.class };
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], ((TextView) host.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tab_item_text)).getText().toString());
			assertEquals(screens[i], tab(tabs, i).getClass());
		}
	}

	@Test
	public void recordsRememberSetsTheClueAndForgetRemovesIt() throws Exception {
		GameManager game = Host.startGame(12);
		game.setPlayerName("タロウ");
		game.addSavedTweet(1072);
		// 1200 is saved but is not listed, because its send time has not come. The records list
		// therefore shows 1080 and then 1072, newest first.
		game.addSavedTweet(1200); // 23:30, not yet
		game.addSavedTweet(1080);
		// the player left a scene open in the map tab
		game.setLastView(Scene05_0.class);
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		// Opening the map tab first creates the scene there. Pressing remember later returns to
		// this scene.
		tab(tabs, 2);
		RecordListActivity records = (RecordListActivity) tab(tabs, 1);
		Host.saveScreen(tabs, "records");
		ListView list = records.getListView();
		assertEquals(List.of(1080L, 1072L), TimelineTest.ids(list));
		// With no row selected, both the remember button and the forget button are disabled.
		assertFalse(records.rememberButton.isEnabled());
		assertFalse(records.forgetButton.isEnabled());

		// Row position 1 holds 1072. Selecting it enables the forget button.
		list.performItemClick(list.getChildAt(1), 1, 1072);
		assertTrue(records.forgetButton.isEnabled());
		records.forgetButton.performClick();
		Host.waitForGame();
		// Forgetting removes only 1072. 1200 stays saved even though it is not yet shown.
		assertEquals(List.of(1080, 1200), game.savedTweets);
		assertEquals(List.of(1080L), TimelineTest.ids(records.getListView()));
		assertEquals("このつぶやきを忘れました！", ShadowToast.getTextOfLatestToast());
		assertFalse(records.rememberButton.isEnabled());

		// The list view is fetched again because the forget may have rebuilt the list.
		list = records.getListView();
		list.performItemClick(list.getChildAt(0), 0, 1080);
		records.rememberButton.performClick();
		// the scene in the map tab takes it as the clue on its next layout
		assertEquals(1080, game.selectedId);
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		Host.waitForGame();

		// forgetting the last saved tweet leaves an empty list that still draws
		game.removeSavedTweet(1200);
		// 1200 was removed directly from the game. Forgetting 1080 on the records screen then
		// empties the list completely.
		records = (RecordListActivity) tab(tabs, 1);
		list = records.getListView();
		list.performItemClick(list.getChildAt(0), 0, 1080);
		records.forgetButton.performClick();
		Host.waitForGame();
		assertEquals(List.of(), TimelineTest.ids(records.getListView()));
		Host.saveScreen(tabs, "records_empty");
	}

	static int position(PreferencesActivity prefs, String key) {
		// Searches the preference rows in order for the given key. If no row has the key, it
		// throws an AssertionError that names the key.
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) return i;
		}
		throw new AssertionError(key);
	}

	/** A tap on the setting's row, as a finger does. */
	static void click(PreferencesActivity prefs, String key) {
		ListView list = prefs.getListView();
		int i = position(prefs, key);
		// setSelection scrolls the row into view, and the forced layout creates its child view.
		// Child index i minus the first visible position then reaches the row. The idle runs
		// whatever the click posts.
		list.setSelection(i);
		list.layout(0, 0, list.getWidth(), list.getHeight());
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the setting's slider at the given fraction of its track; returns the new value. */
	static int slide(PreferencesActivity prefs, String key, float fraction) {
		ListView list = prefs.getListView();
		int i = position(prefs, key);
		SeekBar bar = list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.pref_seekbar);
		// x lies at the given fraction of the track between the paddings. With fraction 0.4 the
		// check allows only progress from 31 to 49.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		float y = bar.getHeight() / 2f;
		// A down and an up at the same point, 10 ms apart, act as one tap on the track.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		return bar.getProgress();
	}

	@Test
	public void settingsSwitchesAndSlidersReachTheGame() throws Exception {
		GameManager game = Host.startGame(12);
		game.setPlayerName("タロウ");
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		PreferencesActivity prefs = (PreferencesActivity) tab(tabs, 3);
		Host.saveScreen(tabs, "settings");

		// the BGM volume applies at once
		int bgm = slide(prefs, "bgmLevel", 0.4f);
		// The BGM slider writes game.bgmVolume as soon as it moves.
		assertTrue(bgm > 30 && bgm < 50);
		assertEquals(bgm, game.bgmVolume);

		int sound = slide(prefs, "soundLevel", 0.7f);
		click(prefs, "disableSound");
		click(prefs, "disableBGM");
		click(prefs, "disableTweetBGM");
		// the rest when the player leaves the settings
		tab(tabs, 0);
		assertEquals(sound, game.soundVolume);
		assertTrue(game.soundDisabled);
		assertTrue(game.bgmDisabled);
		assertTrue(game.tweetBgmDisabled);
	}

	@Test
	public void settingsEntriesOpenHelpPuzzlesPurchaseRestartAndReset() throws Exception {
		GameManager game = Host.startGame(12);
		game.setPlayerName("タロウ");
		game.addSavedTweet(1072);
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		PreferencesActivity prefs = (PreferencesActivity) tab(tabs, 3);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		click(prefs, "help");
		// The help row starts HelpActivity, which is read from the application's queue of started
		// activities.
		assertEquals(HelpActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		// the billing stand-in answers unpaid, and an unpaid player is offered no puzzle list and no day restart
		click(prefs, "purchase");
		// The failed purchase leaves isPurchased false, keeps the entry enabled and shows the
		// timeout toast.
		assertFalse(game.isPurchased);
		assertTrue(prefs.findPreference("purchase").isEnabled());
		assertEquals(prefs.getString(R.string.billing_timeout_message), ShadowToast.getTextOfLatestToast());
		click(prefs, "puzzletest");
		click(prefs, "game_restart_debug");
		// While unpaid, the puzzle and restart entries start no activity and open no dialog.
		assertNull(app.getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// bought, they are
		BillingClient.succeedNextFlow();
		click(prefs, "purchase");
		assertTrue(game.isPurchased);
		// After a paid purchase the entry is disabled, and the puzzle entry now opens
		// PuzzleTestActivity.
		assertFalse(prefs.findPreference("purchase").isEnabled());
		click(prefs, "puzzletest");
		assertEquals(PuzzleTestActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		// restart from day 3: its starter items and tweets
		click(prefs, "game_restart_debug");
		// The restart dialog lists days from index 0, so position 2 chooses day 3.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		Host.waitForGame();
		assertEquals(3, game.getDay());
		assertTrue(game.items.containsAll(EnumSet.of(Item.circuitBlock1, Item.circuitBlock2, Item.circuitBlock3, Item.circuitBoard, Item.manual, Item.Rope)));
		assertTrue(game.tweetSlots.contains(DayTweet.day3));
		// After the restart the game starts StartActivity again and the settings screen finishes.
		assertEquals(StartActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs.isFinishing());

		// reset asks first, then goes back to day 1 with no name
		tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		prefs = (PreferencesActivity) tab(tabs, 3);
		click(prefs, "game_restart");
		// The day does not change until the dialog is confirmed.
		assertEquals(3, game.getDay());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitForGame();
		assertEquals(1, game.getDay());
		assertNull(game.playerName);
		// The reset clears the player's name and the saved tweets as well as the day.
		assertTrue(game.savedTweets.isEmpty());
		assertEquals(StartActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpPagesAdvanceByTap() throws Exception {
		Host.startGame(12);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		Host.saveScreen(help, "help");
		ImageView page = help.findViewById(R.id.imgHelp);
		// A pixel at (5, 5) is sampled before and after the tap. A different color shows that the
		// page image changed.
		int first = ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(5, 5);
		tap(page);
		int second = ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(5, 5);
		assertNotEquals(first, second);
		assertFalse(help.isFinishing());
		tap(page);
		// The second tap on the last page finishes the screen.
		assertTrue(help.isFinishing());
	}

	static void tap(View view) {
		// A down and an up at (10, 10), 10 ms apart, are enough for the view's tap handling.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
