package jp.fentara.oneweekgame002.puzzle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.puzzle.BoxSequenceView;
import app.puzzle.PianoScreen;
import app.puzzle.PuzzleBoardView;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.Host;
import jp.fentara.oneweekgame002.R;

/**
 * Puzzles solved by taps, dials or a typed word, each opened as its scene opens it (no extras):
 * the solving input clears it, and a wrong one shows the error toast where the code checks one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Play.SCREEN)
public class TapPuzzleTest {

	private GameManager game;

	@Before
	public void start() throws Exception {
		game = Host.startGame(10);
	}

	/** Statues S1..S10 by grid point, and the 45-degree turns that make the five lines. */
	@Test
	public void plasterTurnsMakeFiveLines() throws Exception {
		// Sound off (a player's setting): no effect loads between a tap and its judging, which once
		// ran before the turn had moved the statue.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("disableSound", true).commit();
		PlasterPuzzleActivity a = Play.open(PlasterPuzzleActivity.class, -1);
		PuzzleBoardView board = a.plasterView;
		int[][] statues = { { 1, 1, 2 }, { 6, 1, 6 }, { 4, 3, 2 }, { 7, 3, 6 }, { 4, 4, 5 }, { 2, 5, 3 }, { 3, 5, 1 },
				{ 0, 6, 2 }, { 7, 6, 6 }, { 5, 8, 7 } };
		for (int[] s : statues) {
			for (int turn = 0; turn < s[2]; turn++) {
				Play.tap(board, board.origin.x + board.cellStep.x * s[0], board.origin.y + board.cellStep.y * s[1]);
			}
		}
		Host.saveScreen(a, "plaster");
		assertTrue(Play.assertCleared(a, 4001).day4Events.contains(Day4Event.clearStatue));
	}

	/** Down on the first digit (0 to 9), up once on the second, twice on the third: 912. */
	@Test
	public void blackboardTakes912() throws Exception {
		BlackBoardActivity a = Play.open(BlackBoardActivity.class, -1);
		ImageButton ok = null;
		for (int i = 0; i < a.contentLayout.getChildCount(); i++) {
			if (a.contentLayout.getChildAt(i) instanceof ImageButton) ok = (ImageButton) a.contentLayout.getChildAt(i);
		}
		ok.performClick();
		Play.assertWrongToast();

		int[][] arrows = { { 211, 634 }, { 390, 252 }, { 561, 252 }, { 561, 252 } };
		for (int[] p : arrows) {
			Play.tap(a.boardImageView, (int) (p[0] * a.displayScale), (int) (p[1] * a.displayScale));
		}
		Host.saveScreen(a, "blackboard");
		ok.performClick();
		assertTrue(Play.assertCleared(a, 4002).day4Events.contains(Day4Event.clearBlackboard));
	}

	private static void pianoKeys(PianoScreen piano, int... keys) {
		float step = piano.end.y / 10f;
		for (int k : keys) {
			Play.tap(piano, piano.origin.x + 50, (int) (piano.origin.y + step * (k - 1) + step / 3));
		}
	}

	@Test
	public void pianoTakes472() throws Exception {
		PianoPuzzleActivity a = Play.open(PianoPuzzleActivity.class, -1);
		pianoKeys(a.pianoView, 1, 2, 3);
		Play.assertWrongToast();
		pianoKeys(a.pianoView, 4, 7, 2);
		Host.saveScreen(a, "piano");
		assertTrue(Play.assertCleared(a, 4004).day4Events.contains(Day4Event.clearPiano));
	}

	/** Play.fingers with fingers 0..n-1 held on keys. */
	private static void fingers(PianoScreen piano, int action, int index, int... keys) {
		float step = piano.end.y / 10f;
		float[][] at = new float[keys.length][];
		for (int i = 0; i < keys.length; i++) {
			at[i] = new float[] { piano.origin.x + 50, piano.origin.y + step * (keys[i] - 1) + step / 3 };
		}
		Play.fingers(piano, action, index, at);
		Play.settle();
	}

	/**
	 * A chord of four keys is judged by its first three when a finger lifts, and the next attempt
	 * starts afresh; each finger plays its key once, so 4 held while 7 is tapped, then 2, clears.
	 */
	@Test
	public void pianoTakesEachFingerOnceAndJudgesAFourKeyChord() throws Exception {
		PianoPuzzleActivity a = Play.open(PianoPuzzleActivity.class, -1);
		PianoScreen p = a.pianoView;
		fingers(p, MotionEvent.ACTION_DOWN, 0, 1);
		fingers(p, MotionEvent.ACTION_POINTER_DOWN, 1, 1, 2);
		fingers(p, MotionEvent.ACTION_POINTER_DOWN, 2, 1, 2, 3);
		fingers(p, MotionEvent.ACTION_POINTER_DOWN, 3, 1, 2, 3, 5);
		fingers(p, MotionEvent.ACTION_POINTER_UP, 3, 1, 2, 3, 5);
		Play.assertWrongToast();
		fingers(p, MotionEvent.ACTION_POINTER_UP, 2, 1, 2, 3);
		fingers(p, MotionEvent.ACTION_POINTER_UP, 1, 1, 2);
		fingers(p, MotionEvent.ACTION_UP, 0, 1);
		fingers(p, MotionEvent.ACTION_DOWN, 0, 4);
		fingers(p, MotionEvent.ACTION_POINTER_DOWN, 1, 4, 7);
		fingers(p, MotionEvent.ACTION_POINTER_UP, 1, 4, 7);
		fingers(p, MotionEvent.ACTION_UP, 0, 4);
		pianoKeys(p, 2);
		assertTrue(Play.assertCleared(a, 4004).day4Events.contains(Day4Event.clearPiano));
	}

	@Test
	public void boxOneTwiceTwoFiveTimesThenButton() throws Exception {
		DonotOpenBoxActivity a = Play.open(DonotOpenBoxActivity.class, -1);
		BoxSequenceView v = a.boxView;
		Point o = a.getImageOrigin();
		int third = (int) (v.boxArea.x / 3f), y = v.origin.y + v.boxArea.y / 2;
		int buttonX = o.x + v.toPx(335), buttonY = o.y + v.toPx(336);
		Play.tap(v, v.origin.x + third * 2 + 50, y);
		Play.tap(v, buttonX, buttonY);
		Play.assertWrongToast();

		for (int box : new int[] { 1, 1, 2, 2, 2, 2, 2 }) {
			Play.tap(v, v.origin.x + third * (box - 1) + 50, y);
		}
		Host.saveScreen(a, "dontbox");
		Play.tap(v, buttonX, buttonY);
		assertTrue(Play.assertCleared(a, 4005).day4Events.contains(Day4Event.clearBox));
	}

	private static void pressButtons(ButtonPuzzleActivity a, int... numbers) {
		Point o = a.getImageOrigin();
		for (int n : numbers) {
			Play.tap(a.buttonView, o.x + a.buttonView.toPx(92 + 125 * ((n - 1) % 4)), o.y + a.buttonView.toPx(152 + 125 * ((n - 1) / 4)));
		}
	}

	/** The timetable's hours 2, 5, 7, 11; a wrong four is an error until reset clears the board. */
	@Test
	public void buttonBoardTakesTheTimetableHours() throws Exception {
		ButtonPuzzleActivity a = Play.open(ButtonPuzzleActivity.class, -1);
		pressButtons(a, 1, 2, 3, 4);
		Play.assertWrongToast();
		Host.saveScreen(a, "keybtn_wrong");
		a.findViewById(R.id.reset_btn).performClick();
		pressButtons(a, 2, 5, 7);
		assertFalse(a.isFinishing());
		pressButtons(a, 11);
		Host.saveScreen(a, "keybtn");
		assertTrue(Play.assertCleared(a, 5001).day5Events.contains(Day5Event.clearWaterPlant));
	}

	/** Dials turn 90 degrees a tap; right, left, down, up (1, 3, 2 and 0 taps) as the lock memo says. */
	@Test
	public void rotationDialsFollowTheLockMemo() throws Exception {
		game.items.add(Item.angelaLockMemo);
		RotationPuzzleActivity a = Play.open(RotationPuzzleActivity.class, -1);
		Point o = a.getImageOrigin();
		int[] taps = { 1, 3, 2, 0 };
		for (int i = 0; i < 4; i++) {
			for (int t = 0; t < taps[i]; t++) {
				Play.tap(a.rotationView, o.x + a.rotationView.toPx(170 + 260 * (i % 2)), o.y + a.rotationView.toPx(170 + 260 * (i / 2)));
				if (i < 2) assertFalse(a.isFinishing());
			}
		}
		Host.saveScreen(a, "rotation");
		GameManager saved = Play.assertCleared(a, 6003);
		assertTrue(saved.day6Events.contains(Day6Event.clearAngela));
		assertFalse(saved.items.contains(Item.angelaLockMemo));
	}

	private static void enter(PuzzleActivity a, String word) {
		((EditText) a.findViewById(R.id.keyword)).setText(word);
		a.findViewById(R.id.okbtn).performClick();
	}

	@Test
	public void warehouseTakesUnlockInAnyCase() throws Exception {
		game.items.add(Item.warehouseHint);
		WarehousePuzzleActivity a = Play.open(WarehousePuzzleActivity.class, -1);
		enter(a, " unlock");
		Play.assertWrongToast();
		enter(a, "UnLock");
		GameManager saved = Play.assertCleared(a, 5000);
		assertTrue(saved.day5Events.contains(Day5Event.clearWarehouse));
		assertFalse(saved.items.contains(Item.warehouseHint));
	}

	@Test
	public void bombTakes17931() throws Exception {
		BombPuzzleActivity a = Play.open(BombPuzzleActivity.class, -1);
		enter(a, "1793");
		Play.assertWrongToast();
		enter(a, "17931");
		assertTrue(Play.assertCleared(a, 7000).day7Events.contains(Day7Event.enterNumber));
	}
}
