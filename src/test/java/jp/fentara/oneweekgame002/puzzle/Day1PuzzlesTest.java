/*
 * Plays the day-1 puzzles (tilt maze and dining-door dial) through the Play helpers, plus the
 * candy hint and skip buttons on the dining door. Each test starts the game with
 * Host.startGame(10), opens the activity with Play.open and acts on its views.
 * Play.assertCleared(activity, id) yields the saved GameManager, whose day-1 events then show the
 * clear was recorded. Host.waitForGame is called before saved state is read or relied on.
 */
package jp.fentara.oneweekgame002.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import jp.fentara.oneweekgame002.CandyView;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.HintActivity;
import jp.fentara.oneweekgame002.Host;
import jp.fentara.oneweekgame002.R;

/** Day 1 puzzles, and the candy and skip buttons every puzzle shares. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Day1PuzzlesTest {

	@Test
	public void tiltBlockBallReachesTheGoal() throws Exception {
		Host.startGame(10);
		// Robolectric's SensorManager has no accelerometer until one is added, and it is added
		// before the puzzle is opened.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		TiltBlockActivity tilt = Play.open(TiltBlockActivity.class, -1);
		Host.saveScreen(tilt, "puzzle_tiltblock");

		// R U L U R D R U L: a positive x reading leans left, a negative y reading leans up.
		float[][] tilts = { { -5, 0 }, { 0, -5 }, { 5, 0 }, { 0, -5 }, { -5, 0 }, { 0, 5 }, { -5, 0 }, { 0, -5 }, { 5, 0 } };
		// Each tilt is sent, then Play.settle lets the ball finish moving before the next one; the
		// isFinishing check confirms no earlier tilt cleared the puzzle.
		for (float[] t : tilts) {
			assertFalse(tilt.isFinishing());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { t[0], t[1], 9.8f }).build());
			Play.settle();
		}
		TiltBlockView board = (TiltBlockView) tilt.boardView;
		// The nine tilts leave the ball at column 4, row 1, the goal.
		assertEquals(4, board.ball.col);
		assertEquals(1, board.ball.row);
		GameManager game = Play.assertCleared(tilt, 1000);
		assertTrue(game.day1Events.contains(GameManager.Day1Event.clearTiltBlock));
	}

	/** Taps the up arrow of a digit of the dining door the given number of times. */
	private static void dialUp(DoorDiningActivity door, int digit, int times) {
		for (int i = 0; i < times; i++) {
			// Design coordinates scaled by Play.px: the up arrow of digit d is at x = 116 + 178 *
			// d, so digit 3 is at 650, all at y = 292.
			Play.tap(door.boardImageView, Play.px(door, 116 + 178 * digit), Play.px(door, 292));
		}
	}

	@Test
	public void doorDiningOpensOn1225() throws Exception {
		Host.startGame(10);
		DoorDiningActivity door = Play.open(DoorDiningActivity.class, -1);
		// Not cleared before: no skip button.
		assertEquals(View.INVISIBLE, door.findViewById(R.id.clear_btn).getVisibility());
		// The OK button is read from a private field of the activity by reflection.
		View ok = (View) ReflectionHelpers.getField(door, "okButton");
		Play.press(ok);
		Play.assertWrongToast();
		assertFalse(door.isFinishing());

		// Taps of 1, 2, 2 and 5 give 1225, so each digit starts from 0.
		dialUp(door, 0, 1);
		dialUp(door, 1, 2);
		dialUp(door, 2, 2);
		dialUp(door, 3, 5);
		Host.saveScreen(door, "puzzle_doordining");
		Play.press(ok);
		GameManager game = Play.assertCleared(door, 1001);
		assertTrue(game.day1Events.contains(GameManager.Day1Event.clearDinning));
	}

	@Test
	public void candySpentOnceOpensTheHint() throws Exception {
		GameManager game = Host.startGame(10);
		DoorDiningActivity door = Play.open(DoorDiningActivity.class, -1);
		CandyView candy = (CandyView) door.findViewById(R.id.candyview);
		assertEquals(View.VISIBLE, candy.getVisibility());

		candy.candyButton.performClick();
		// Accepting the dialog spends one candy, leaving hintRest at 4, and opens HintActivity for
		// hint 1040.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitForGame();
		assertEquals(4, game.hintRest);
		Intent hint = shadowOf(door).getNextStartedActivity();
		assertEquals(HintActivity.class.getName(), hint.getComponent().getClassName());
		assertEquals(1040, hint.getIntExtra("id", 0));

		// Paid once: the same hint opens again without asking and without spending.
		ShadowAlertDialog.reset();
		candy.candyButton.performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1040, shadowOf(door).getNextStartedActivity().getIntExtra("id", 0));
		// Reloading settings shows the spend was saved once: hintRest is still 4 and hint 1040 is
		// marked used.
		game.loadSettings();
		assertEquals(4, game.hintRest);
		assertTrue(game.hasUsedHint(1040));
	}

	@Test
	public void skipButtonClearsAReplayedPuzzle() throws Exception {
		GameManager game = Host.startGame(10);
		// Marks puzzle 1001 as already cleared and waits for the game, so the opened door shows
		// the skip button.
		game.addClearPuzzle(1001);
		Host.waitForGame();
		DoorDiningActivity door = Play.open(DoorDiningActivity.class, -1);
		View skip = door.findViewById(R.id.clear_btn);
		assertEquals(View.VISIBLE, skip.getVisibility());
		// Skipping counts as solving: the same puzzle id and the clearDinning event are recorded.
		Play.press(skip);
		game = Play.assertCleared(door, 1001);
		assertTrue(game.day1Events.contains(GameManager.Day1Event.clearDinning));
	}
}
