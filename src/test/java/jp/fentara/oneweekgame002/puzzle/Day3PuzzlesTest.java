/*
 * Robolectric tests for the attache case, the town map and the telephone. The telephone is played
 * at stage 0 on day 3 and at stage 1 on day 6. Each test sets the day, opens the puzzle through
 * Play and tries a wrong input first, which must show the error toast. It then enters the solution
 * and checks the saved clear id or event. The mayor call finishes without the clear screen, so
 * that test reloads GameManager itself instead of using Play.assertCleared.
 */
package jp.fentara.oneweekgame002.puzzle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.puzzle.MapScreen;
import app.puzzle.PhoneDialScene;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day3Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.Host;
import jp.fentara.oneweekgame002.R;

/** Day 3 puzzles, and the telephone of day 6 that shares its activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Day3PuzzlesTest {

	/**
	 * This is the same setup as the day-2 tests, but the day is a parameter so that day 6 can be
	 * reached for the telephone's second stage.
	 */
	private static GameManager startDay(int day) throws Exception {
		GameManager game = Host.startGame(10);
		Host.buyFullVersion();
		ReflectionHelpers.callInstanceMethod(game, "setDay", ClassParameter.from(int.class, day));
		return game;
	}

	@Test
	public void attacheCaseOpensOn423() throws Exception {
		startDay(3);
		AttacheCaseActivity attache = Play.open(AttacheCaseActivity.class, -1);
		View ok = (View) ReflectionHelpers.getField(attache, "okButton");
		// OK on the starting digits is wrong and keeps the case open.
		Play.press(ok);
		Play.assertWrongToast();
		assertFalse(attache.isFinishing());

		// The digits start at 1: up 3, 1 and 2 times.
		int[] ups = { 3, 1, 2 };
		// The digit arrows sit at these design x values, at design y 252.
		int[] columns = { 211, 390, 561 };
		for (int d = 0; d < 3; d++) {
			for (int i = 0; i < ups[d]; i++) {
				Play.tap(attache.boardImageView, Play.px(attache, columns[d]), Play.px(attache, 252));
			}
		}
		Host.saveScreen(attache, "puzzle_attachecase");
		Play.press(ok);
		GameManager game = Play.assertCleared(attache, 3000);
		assertTrue(game.day3Events.contains(Day3Event.clearAttacheCase));
	}

	/** Centres of the twelve map points, in the 768-wide design. */
	private static final int[][] POINTS = { { 81, 470 }, { 185, 266 }, { 340, 338 }, { 581, 456 }, { 398, 562 },
			{ 262, 671 }, { 687, 653 }, { 673, 311 }, { 522, 93 }, { 521, 275 }, { 262, 62 }, { 68, 121 } };

	/**
	 * Point numbers are 1-based, so point p is POINTS[p - 1]. Each point is tapped at its design
	 * centre, scaled by map.dp.
	 */
	private static void route(MapScreen map, int... points) {
		for (int p : points) {
			Play.tap(map, map.dp(POINTS[p - 1][0]), map.dp(POINTS[p - 1][1]));
		}
	}

	@Test
	public void mapRouteAroundTheTownClears() throws Exception {
		startDay(3);
		MapPuzzleActivity mapPuzzle = Play.open(MapPuzzleActivity.class, -1);
		MapScreen map = (MapScreen) mapPuzzle.boardView;
		// A route that starts at point 2 and goes back to point 1 is rejected with the error
		// toast.
		route(map, 2, 1);
		Play.assertWrongToast();

		// Reset restarts the route from point 1; without it the route would go on from 12.
		route(map, 12);
		Play.press(mapPuzzle.findViewById(R.id.reset_btn));
		// Point 9 is not in this route. The puzzle stays open until the final tap on point 1.
		route(map, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12);
		Host.saveScreen(mapPuzzle, "puzzle_map");
		assertFalse(mapPuzzle.isFinishing());
		route(map, 1);
		GameManager game = Play.assertCleared(mapPuzzle, 3001);
		assertTrue(game.day3Events.contains(Day3Event.clearMap));
	}

	private static void dial(TelephoneActivity phone, int... keys) {
		PhoneDialScene dial = (PhoneDialScene) phone.boardView;
		// The dial pad is 3 keys across and 4 rows down. Key n is column (n - 1) % 3 and row (n -
		// 1) / 3, so key 8 is column 1, row 2. Each key is tapped toPx(80) and toPx(70) into its
		// cell.
		float cw = dial.boardSize.x / 3f, ch = dial.boardSize.y / 4f;
		for (int key : keys) {
			Play.tap(dial, dial.origin.x + cw * ((key - 1) % 3) + dial.toPx(80), dial.origin.y + ch * ((key - 1) / 3) + dial.toPx(70));
		}
		Point o = phone.getImageOrigin();
		// Every dial call ends with a tap on the call button, at design offset (388, 825) from the
		// image origin.
		Play.tap(dial, o.x + dial.toPx(264 + 124), o.y + dial.toPx(779 + 46));
	}

	@Test
	public void telephoneCallsTheMayorOn28549() throws Exception {
		startDay(3);
		TelephoneActivity phone = Play.open(TelephoneActivity.class, 0);
		// A single 1 is a wrong number: the toast shows and the phone stays open.
		dial(phone, 1);
		Play.assertWrongToast();
		assertFalse(phone.isFinishing());

		Host.saveScreen(phone, "puzzle_telephone");
		dial(phone, 2, 8, 5, 4, 9);
		// Stage 0 records the call and closes without the clear screen.
		Host.waitForGame();
		assertTrue(phone.isFinishing());
		assertNull(shadowOf(phone).getNextStartedActivity());
		// Settings are reloaded from the stores, so the check proves the event was saved, not just
		// held in memory.
		GameManager game = GameManager.getInstance();
		game.loadSettings();
		assertTrue(game.day3Events.contains(Day3Event.callMayer));
	}

	@Test
	public void telephoneCallsAngelaOn72844() throws Exception {
		GameManager game = startDay(6);
		game.items.add(Item.telephoneMemo);
		TelephoneActivity phone = Play.open(TelephoneActivity.class, 1);
		// On stage 1 the mayor's number is rejected.
		dial(phone, 2, 8, 5, 4, 9);
		Play.assertWrongToast();
		assertFalse(phone.isFinishing());

		dial(phone, 7, 2, 8, 4, 4);
		// 6000 is the stage-1 clear id, and clearing removes the telephone memo from the saved
		// items.
		game = Play.assertCleared(phone, 6000);
		assertTrue(game.day6Events.contains(Day6Event.telephoneAngela));
		assertFalse(game.items.contains(Item.telephoneMemo));
	}
}
