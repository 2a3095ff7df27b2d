package jp.fentara.oneweekgame002.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.puzzle.PuzzleBoardView;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.Host;

/**
 * Day 4 puzzles, each opened as its scene opens it and solved by touch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Play.SCREEN)
public class Day4PuzzleTest {

	@Before
	public void start() throws Exception {
		Host.startGame(10);
	}

	/** Statues S1..S10 by grid point, and the 45-degree turns that make the five lines. */
	@Test
	public void plasterTurnsMakeFiveLines() throws Exception {
		// Sound off: no effect is loaded between a tap and the check that follows it.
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
		GameManager game = Play.assertCleared(a, 4001);
		assertTrue(game.day4Events.contains(Day4Event.clearStatue));
	}
}
