/*
 * Checks the screens around a day: the day start, the day clear and its purchase, a date change
 * that advances a cleared day or ends an uncleared one, game over with its retry dialog, the
 * ending movie with its score, the opening movie and the tab clock. Tests read GameManager's
 * private fields by reflection (bgmId, the media players, the singleton instance) and move time on
 * through the main looper, Player.waitUntil and a stored last-action time. nextDay simulates a new
 * calendar date by writing that time a day back and restarting the game, and tabs() then opens the
 * tab host on it.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.billingclient.api.BillingClient;

import java.time.Duration;
import java.util.EnumSet;

import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.GameManager.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import util.PrefStore;

/** The day's screens and the day cycle: day start and clear, day change and game over, movie, ending, clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.RealParent.class, Host.RealGroup.class, Host.RealTabs.class, Host.RealTabHost.class, Host.RealTabSpec.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayCycleTest {

	/** Robolectric's MediaPlayer plays only sources it is told about: every placeholder counts as 0.2 s. */
	private static void soundsPlay() {
		// Each source gets a 200 ms duration, and the 0 is its preparation delay, so players
		// prepare at once and can reach the started state.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(200, 0));
	}

	/** The JPEG's colour at (x, y) is near the expected one. */
	private static void assertColour(int expected, ImageView view, int x, int y) {
		// The view must hold a BitmapDrawable, or the cast fails before any colour is compared.
		int p = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
		// Each of red, green and blue must be within 7 of the expected value to allow for JPEG
		// error; for an expected red of 200, values from 193 to 207 pass. Alpha is not compared,
		// and a failure reports the pixel in hex.
		assertTrue(Integer.toHexString(p), Math.abs(Color.red(p) - Color.red(expected)) < 8
				&& Math.abs(Color.green(p) - Color.green(expected)) < 8 && Math.abs(Color.blue(p) - Color.blue(expected)) < 8);
	}

	private static ShadowMediaPlayer player(GameManager game, String field) {
		// Reads the named private MediaPlayer field, so the string must match the field name in
		// GameManager.
		MediaPlayer player = ReflectionHelpers.getField(game, field);
		return shadowOf(player);
	}

	/** The player comes back on a later calendar day: the stored last action is a day old. */
	private static GameManager nextDay(GameManager game) throws Exception {
		Host.waitForGame();
		// waitForGame runs first so this write is not overtaken by the game's own pending save;
		// the value is now minus 86,400,000 ms, which the restart at hour 10 reads as a day ago.
		new PrefStore("game").putLong(RuntimeEnvironment.getApplication(), game.todayDateKey,
				System.currentTimeMillis() - 24L * 60 * 60 * 1000);
		return Host.startGame(10);
	}

	/** The tabs, whose clock reads the time a second after they open. */
	private static TabHostActivity tabs() {
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return tabs;
	}

	private static AlertDialog retryDialog(Intent gameOver) throws Exception {
		assertEquals(GameOverActivity.class.getName(), gameOver.getComponent().getClassName());
		// The dialog shown before is kept so the wait ends only when a different dialog appears;
		// the second call in a test would otherwise return the earlier one at once.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		GameOverActivity screen = Robolectric.buildActivity(GameOverActivity.class, gameOver).setup().get();
		Player.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		Host.saveScreen(screen, "game-over");
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void dayStartShowsTheDaysTitleWithBgmThenCloses() throws Exception {
		GameManager game = Host.startGame(10);
		soundsPlay();
		DayStartActivity start = Robolectric.buildActivity(DayStartActivity.class).setup().get();
		Host.saveScreen(start, "day-start");
		assertColour(Color.rgb(200, 60, 60), start.findViewById(R.id.imageView1), 100, 100);
		// Opening the day start sets the game's bgmId field to 7 and starts bgmPlayer.
		assertEquals(7, (int) ReflectionHelpers.getField(game, "bgmId"));
		assertEquals(ShadowMediaPlayer.State.STARTED, player(game, "bgmPlayer").getState());
		assertFalse(start.isFinishing());
		// Nothing closes the screen from outside, so it must finish by itself for the wait to end.
		Player.waitUntil(start::isFinishing);
	}

	@Test
	public void dayClearOffersPurchaseUntilPaidAndExpiresTheTrial() throws Exception {
		GameManager game = Host.startGame(10);
		// What the last story of day 1 does.
		game.day1Events.add(Day1Event.clear);
		// With day 1 cleared and the trial expired, the day clear screen shows only the purchase
		// button.
		game.markExpired();
		soundsPlay();
		DayClearActivity clear = Robolectric.buildActivity(DayClearActivity.class).setup().get();
		Host.saveScreen(clear, "day-clear");
		assertColour(Color.rgb(200, 60, 60), clear.findViewById(R.id.imageView1), 384, 150);
		assertEquals(ShadowMediaPlayer.State.STARTED, player(game, "sePlayer").getState());
		// Opening the day clear screen records showDayClear for day 1.
		assertTrue(game.day1Events.contains(Day1Event.showDayClear));
		View ok = clear.findViewById(R.id.okbtn), next = clear.findViewById(R.id.daybtn), buy = clear.findViewById(R.id.purchasebtn);
		assertEquals(View.INVISIBLE, ok.getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, buy.getVisibility());

		Player.tap(buy);
		// Without succeedNextFlow the purchase times out: a toast shows, nothing is paid and the
		// title screen too keeps start hidden and purchase shown.
		assertEquals(clear.getString(R.string.billing_timeout_message), ShadowToast.getTextOfLatestToast());
		assertFalse(game.isPurchased);
		assertEquals(View.INVISIBLE, ok.getVisibility());
		StartActivity title = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(View.INVISIBLE, title.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.VISIBLE, title.findViewById(R.id.btnPurchase).getVisibility());

		// The next flow succeeds, so the same tap now marks the game purchased, shows OK and hides
		// the purchase button.
		BillingClient.succeedNextFlow();
		Player.tap(buy);
		assertTrue(game.isPurchased);
		assertEquals(View.VISIBLE, ok.getVisibility());
		assertEquals(View.INVISIBLE, buy.getVisibility());
		Player.tap(ok);
		assertTrue(clear.isFinishing());
	}

	@Test
	public void newDateAdvancesAClearedDayAndEndsAnUnclearedOne() throws Exception {
		GameManager game = Host.startGame(10);
		// Day 1 played through: its items picked up and the day cleared.
		game.items.add(Item.Rope);
		game.items.add(Item.day1Memo);
		game.day1Events.add(Day1Event.clear);
		game.save();
		game = nextDay(game);
		tabs();
		assertEquals(2, game.getDay());
		// The new day starts with 6 hints left, and hint 2010 can be found.
		assertEquals(6, game.getHintRest());
		assertNotNull(game.findHint(2010));
		assertEquals(EnumSet.of(Item.Rope, Item.day1Memo), game.items);
		assertTrue(game.saveSlots.contains(GameManager.DaySave.day1));
		// A cleared day moves on without starting any screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Day 2 is not cleared when the date moves on again: game over, and "end" leaves.
		game.items.remove(Item.day1Memo);
		game.items.add(Item.circuitBlock1);
		game.save();
		game = nextDay(game);
		tabs();
		assertEquals(2, game.getDay());
		AlertDialog dialog = retryDialog(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The negative button is "end", which kills the process.
		Player.press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// The process is gone; opened again, the game is still over, and "retry" rolls day 2 back.
		ReflectionHelpers.setStaticField(GameManager.class, "instance", ReflectionHelpers.callConstructor(GameManager.class));
		game = Host.startGame(10);
		tabs();
		dialog = retryDialog(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Player.press(dialog, DialogInterface.BUTTON_POSITIVE);
		Host.waitForGame();
		assertEquals(StartActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, game.getDay());
		assertEquals(EnumSet.of(Item.Rope, Item.day1Memo), game.items);
		// A fresh game scores 100; after this retry it is 95, and the ending test shows 90 after
		// two retries.
		assertEquals(95, game.getRemainingScore());
		assertFalse(game.gameOverShown);

		// a game-over screen closed before its dialog is due shows none
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(GameOverActivity.class).setup().pause().stop().destroy();
		// 2.5 s of real time and then a looper idle give any delayed dialog the chance to appear;
		// the latest dialog must still be the same object as before.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void clearedGameEndsWithTheMovieThenTheScoreAndBackToTheTitle() throws Exception {
		GameManager game = Host.startGame(10);
		// Two retries on the way, then the last day cleared.
		game.retryDay();
		game.retryDay();
		game.setPlayerName("タロウ");
		game.endings.add(GameManager.Ending.clearGame);
		game.save();
		Host.waitForGame();

		Host.startProcess();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Host.waitForGame();
		// Two seconds of looper time let the splash screen start its next screen, which carries
		// the ending extra.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("ending", false));
		MovieActivity movie = Robolectric.buildActivity(MovieActivity.class, next).setup().get();
		VideoView video = movie.findViewById(R.id.video);
		// The video path ends with a slash and the raw resource id of the ending movie.
		assertTrue(shadowOf(video).getVideoPath().endsWith("/" + R.raw.ending));
		// Completion is fired by hand; the movie then finishes and starts the ending screen.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		next = shadowOf(movie).getNextStartedActivity();
		assertTrue(movie.isFinishing());

		EndingActivity ending = Robolectric.buildActivity(EndingActivity.class, next).setup().get();
		Host.saveScreen(ending, "ending");
		// Two retries took 10 from 100, so the score reads 90.
		assertEquals("90点", ((TextView) ending.findViewById(R.id.score)).getText().toString());
		ending.findViewById(R.id.button1).performClick();
		Host.waitForGame();
		assertEquals(StartActivity.class.getName(), Player.next(ending));
		assertEquals(1, game.getDay());
		assertNull(game.playerName);
		assertTrue(game.endings.isEmpty());
		// The ending's button resets the game: day 1, no player name, no endings and a score of
		// 100.
		assertEquals(100, game.getRemainingScore());
	}

	@Test
	public void openingMovieRecordsThatItWasShown() throws Exception {
		GameManager game = Host.startGame(10);
		ActivityController<MovieActivity> screen = Robolectric.buildActivity(MovieActivity.class).setup();
		MovieActivity movie = screen.get();
		Host.saveScreen(movie, "movie");
		VideoView video = movie.findViewById(R.id.video);
		assertTrue(shadowOf(video).getVideoPath().endsWith("/" + R.raw.opening));
		// the player switches away and back: the movie plays again
		screen.pause().resume();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// showMovie is not recorded while the movie plays, only when it completes.
		assertFalse(game.day1Events.contains(Day1Event.showMovie));
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(movie.isFinishing());
		// The opening movie starts no screen when it finishes.
		assertNull(Player.next(movie));
		game = Host.startGame(10);
		// A restart reads showMovie back, so it was stored.
		assertTrue(game.day1Events.contains(Day1Event.showMovie));
	}

	@Test
	public void clockShowsTheDayAndTimeTicking() throws Exception {
		Host.startGame(10);
		TabHostActivity tabs = tabs();
		Host.saveScreen(tabs, "tabs-clock");
		TextView clock = (TextView) ((ClockView) tabs.findViewById(R.id.clockview)).getChildAt(0);
		String first = clock.getText().toString();
		// The text must show day 1, hour 10 and a minute from 30 to 39, with seconds.
		assertTrue(first, first.matches("1日目 10:3\\d:\\d\\d"));
		// Each poll advances the looper by a second and ends once the text differs from the first
		// reading, so the clock must tick.
		Player.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !clock.getText().toString().equals(first);
		});
	}
}
