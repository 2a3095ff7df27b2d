package jp.fentara.oneweekgame002.puzzle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.puzzle.PolyominoBoardView;
import app.puzzle.SkeletonPuzzleView;
import app.puzzle.SlidePuzzleScene;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.Host;

/**
 * Puzzles whose pieces are dragged (and turned by a tap), opened with the "stage" extra their
 * scenes put. Each solving placement clears the puzzle; the circuit's button shows the error toast
 * on a board it does not accept.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Play.SCREEN)
public class BoardPuzzleTest {

	private GameManager game;

	@Before
	public void start() throws Exception {
		game = Host.startGame(10);
	}

	/** Strips start 3,1,4,2 from the top; three swaps put head, chest, hip, legs in order. */
	@Test
	public void skeletonStripsSwapIntoOrder() throws Exception {
		SkeletonPuzzleActivity a = Play.open(SkeletonPuzzleActivity.class, -1);
		SkeletonPuzzleView v = (SkeletonPuzzleView) a.boardView;
		int x = v.origin.x + v.stripSize.x / 2, h = v.stripSize.y;
		for (int row : new int[] { 2, 3, 1 }) {
			Play.drag(v, x, v.origin.y + h / 2, x, v.origin.y + h * row + h / 2);
			if (row != 1) assertFalse(a.isFinishing());
		}
		Host.saveScreen(a, "skeleton");
		assertTrue(Play.assertCleared(a, 4000).day4Events.contains(Day4Event.clearSkelton));
	}

	/** Moves {piece, column, row}, each one slide along a row or a column. */
	private static void slide(SlidePuzzleActivity a, int[][]... parts) {
		SlidePuzzleScene v = (SlidePuzzleScene) a.boardView;
		float cw = v.boardSize.x / 4f, ch = v.boardSize.y / 7f;
		int[][] at = { {}, { 1, 0 }, { 2, 2 }, { 1, 4 }, { 0, 1 }, { 0, 3 }, { 0, 0 }, { 3, 0 } };
		for (int[][] moves : parts) {
			for (int[] m : moves) {
				int[] p = at[m[0]];
				// piece 4's top-left cell is empty; it is grabbed by its top-right one
				int x = (int) (v.origin.x + cw * (p[0] + (m[0] == 4 ? 1.5f : 0.5f))), y = (int) (v.origin.y + ch * (p[1] + 0.5f));
				Play.drag(v, x, y, x + Math.round(cw * (m[1] - p[0])), y + Math.round(ch * (m[2] - p[1])));
				at[m[0]] = new int[] { m[1], m[2] };
			}
		}
	}

	private static final int[][] SLIDE_START = { { 3, 1, 5 }, { 5, 0, 4 }, { 4, 0, 2 }, { 6, 0, 1 }, { 1, 0, 0 }, { 2, 2, 0 },
			{ 4, 2, 2 }, { 4, 2, 3 }, { 5, 0, 3 }, { 5, 1, 3 }, { 5, 1, 2 }, { 5, 2, 2 }, { 6, 0, 4 }, { 1, 0, 2 }, { 2, 0, 0 } };
	private static final int[][] SLIDE_END = { { 5, 2, 0 }, { 4, 2, 1 }, { 3, 1, 4 }, { 3, 2, 4 }, { 3, 2, 3 }, { 6, 2, 4 },
			{ 6, 2, 5 } };

	/** The 22 moves that bring piece 6 (the key) to column 2, row 5, over the exit. */
	@Test
	public void slideStage0KeyReachesTheExit() throws Exception {
		SlidePuzzleActivity a = Play.open(SlidePuzzleActivity.class, 0);
		slide(a, SLIDE_START, SLIDE_END);
		Host.saveScreen(a, "slide0");
		assertTrue(Play.assertCleared(a, 4003).day4Events.contains(Day4Event.clearKeyPuzzle));
	}

	/** Stage 1 (Scene01_7) adds piece 7 in the top-right corner; it moves to column 1 first. */
	@Test
	public void slideStage1KeyReachesTheExit() throws Exception {
		SlidePuzzleActivity a = Play.open(SlidePuzzleActivity.class, 1);
		slide(a, SLIDE_START, new int[][] { { 7, 1, 0 } }, SLIDE_END);
		Host.saveScreen(a, "slide1");
		assertTrue(Play.assertCleared(a, 6002).day6Events.contains(Day6Event.clearSecretRoom));
	}

	/**
	 * Pieces {group, design x, design y, taps, column, row[, taps on the board]}: each is turned
	 * off the board by taps (90 degrees a tap), dragged by its centre onto its cells, and turned
	 * there by the further taps.
	 */
	private static void matching(MatchingPuzzleActivity a, int[][] pieces) {
		Play.tap(a.overlayView, 10, 10);
		assertNull(a.overlayView);
		MatchingPuzzleView v = (MatchingPuzzleView) a.boardView;
		float cell = v.cellWidth;
		for (int[] p : pieces) {
			int cx = (int) (v.fromDesign(p[1]) + cell), cy = (int) (v.fromDesign(p[2]) + cell / 2);
			for (int t = 0; t < p[3]; t++) Play.tap(v, cx, cy);
			boolean upright = p[3] % 2 == 1;
			int tx = (int) (v.origin.x + cell * p[4] + (upright ? cell / 2 : cell));
			int ty = (int) (v.origin.y + cell * p[5] + (upright ? cell : cell / 2));
			Play.drag(v, cx, cy, tx, ty);
			for (int t = 0; t < (p.length > 6 ? p[6] : 0); t++) Play.tap(v, tx, ty);
		}
	}

	@Test
	public void matchingStage0FillsTheShelf() throws Exception {
		game.items.add(Item.angelaTelephoneMemo);
		MatchingPuzzleActivity a = Play.open(MatchingPuzzleActivity.class, 0);
		matching(a, new int[][] { { 1, 20, 234, 3, 0, 1 }, { 2, 180, 234, 2, 0, 0 }, { 3, 20, 331, 3, 2, 1 },
				{ 4, 180, 331, 1, 1, 1 } });
		Host.saveScreen(a, "matching0");
		GameManager saved = Play.assertCleared(a, 6001);
		assertTrue(saved.day6Events.contains(Day6Event.clearBookshelf));
		assertFalse(saved.items.contains(Item.angelaTelephoneMemo));
	}

	/** The last piece goes in upside down and is turned right way up in place. */
	@Test
	public void matchingStage1OpensTheUnderpathDoor() throws Exception {
		MatchingPuzzleActivity a = Play.open(MatchingPuzzleActivity.class, 1);
		matching(a, new int[][] { { 1, 20, 275, 2, 1, 2 }, { 2, 180, 275, 1, 0, 1 }, { 3, 20, 345, 3, 3, 1 },
				{ 4, 180, 345, 0, 1, 1 }, { 5, 20, 203, 2, 2, 0 }, { 6, 180, 203, 2, 0, 0, 2 } });
		Host.saveScreen(a, "matching1");
		assertTrue(Play.assertCleared(a, 7002).day7Events.contains(Day7Event.clearUnderpathDoor));
	}

	/**
	 * Stage 2's drawer pieces {group, design x, design y in the drawer, width in cells, taps,
	 * column, row}: the drawer is opened, the piece dragged out to a spot below the board, turned
	 * there, and dragged onto its cells.
	 */
	@Test
	public void circuitStage2WiresTheSiren() throws Exception {
		game.items.add(Item.circuitBlock5);
		CircuitBlockActivity a = Play.open(CircuitBlockActivity.class, 2);
		Play.tap(a.overlayView, 10, 10);
		CircuitPuzzleView v = (CircuitPuzzleView) a.boardView;
		int w = a.contentLayout.getWidth(), h = a.contentLayout.getHeight();
		Point button = new Point(v.origin.x + v.fromDesign(194 + 16), v.origin.y + v.fromDesign(25 + 16));
		Play.tap(v, button.x, button.y);
		Play.assertWrongToast();

		int[][] pieces = { { 10, 26, 61, 4, 3, 0, 4 }, { 11, 26, 111, 4, 0, 2, 7 }, { 12, 165, 61, 4, 1, 2, 1 },
				{ 20, 166, 111, 2, 0, 1, 0 }, { 21, 239, 111, 2, 1, 2, 5 }, { 13, 26, 160, 4, 1, 0, 0 },
				{ 14, 168, 160, 4, 1, 5, 0 }, { 15, 26, 210, 4, 0, 2, 8 }, { 16, 167, 210, 4, 1, 1, 5 },
				{ 17, 26, 259, 4, 3, 4, 3 }, { 22, 166, 259, 2, 3, 3, 0 }, { 23, 238, 259, 2, 1, 5, 5 } };
		float cw = v.boardSize.x / 6f, ch = v.boardSize.y / 9f;
		int stageX = w / 2, stageY = (v.origin.y + v.boardSize.y + h - v.fromDesign(52)) / 2;
		for (int[] p : pieces) {
			int len = (int) (cw * p[3]), thick = (int) cw;
			Play.tap(v, w / 2, h - v.fromDesign(52) / 2);
			int x = (w - v.fromDesign(320)) / 2 + v.fromDesign(p[1]) + len / 2;
			int y = h - v.fromDesign(325) + v.fromDesign(p[2]) + thick / 2;
			Play.drag(v, x, y, stageX, stageY);
			for (int t = 0; t < p[4]; t++) Play.tap(v, stageX, stageY);
			boolean upright = p[4] % 2 == 1;
			int left = stageX - (upright ? thick : len) / 2, top = stageY - (upright ? len : thick) / 2;
			Play.drag(v, stageX, stageY, stageX + (int) (v.origin.x + cw * p[5]) - left, stageY + (int) (v.origin.y + ch * p[6]) - top);
		}
		Host.saveScreen(a, "circuit2");
		assertFalse(a.isFinishing());
		Play.tap(v, button.x, button.y);
		GameManager saved = Play.assertCleared(a, 5002);
		assertTrue(saved.day5Events.contains(Day5Event.circuitSiren));
		assertFalse(saved.items.contains(Item.circuitBlock5));
	}

	/** Stage 3 has only the four screws: held down together they open it; the button never does. */
	@Test
	public void circuitStage3FourScrewsTogether() throws Exception {
		game.items.add(Item.circuitBoard);
		game.items.add(Item.manual);
		CircuitBlockActivity a = Play.open(CircuitBlockActivity.class, 3);
		assertNull(a.overlayView);
		CircuitPuzzleView v = (CircuitPuzzleView) a.boardView;
		Play.tap(v, v.origin.x + v.fromDesign(210), v.origin.y + v.fromDesign(41));
		Play.assertWrongToast();

		Point o = a.getImageOrigin();
		int[][] screws = { { 42, 41 }, { 102, 70 }, { 162, 130 }, { 12, 250 } };
		float[][] at = new float[4][];
		for (int i = 0; i < 4; i++) {
			at[i] = new float[] { o.x + v.fromDesign(screws[i][0] + 30), o.y + v.fromDesign(screws[i][1] + 30) };
			Play.fingers(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, i, Arrays.copyOf(at, i + 1));
			if (i < 3) assertFalse(a.isFinishing());
		}
		Host.saveScreen(a, "circuit3");
		GameManager saved = Play.assertCleared(a, 7003);
		assertTrue(saved.day7Events.contains(Day7Event.clearStangun));
		assertFalse(saved.items.contains(Item.circuitBoard));
		assertFalse(saved.items.contains(Item.manual));
	}

	/** Drags piece g (grabbed by its first filled cell) so its corner lands on (column, row). */
	private static void polyomino(PolyominoBoardView v, int[] from, int grabColumn, int column, int row) {
		float cw = v.boardSize.x / 9f, ch = v.boardSize.y / 6f;
		int x = (int) (from[0] + cw * (grabColumn + 0.5f)), y = (int) (from[1] + ch / 2);
		Play.drag(v, x, y, x + (int) (v.origin.x + cw * column) - from[0], y + (int) (v.origin.y + ch * row) - from[1]);
		from[0] = (int) (v.origin.x + cw * column);
		from[1] = (int) (v.origin.y + ch * row);
	}

	/**
	 * g1 (0,0), g2 (4,0), g3 (5,1), g4 (0,2), g5 (0,3), g6 (3,3) fill the board. g1 is first
	 * dragged half off the board's left edge (a refused drop): the board does not clear until it
	 * is put back. g2 is first dropped over g1 and then dragged on from where both lie: the one
	 * drawn on top, g2, moves.
	 */
	@Test
	public void polyominoStage1OpensTheSecretDoor() throws Exception {
		PolyominoActivity a = Play.open(PolyominoActivity.class, 1);
		PolyominoBoardView v = (PolyominoBoardView) a.boardView;
		int[][] starts = { {}, { 88, 232 }, { 13, 321 }, { 211, 187 }, { 30, 203 }, { 236, 270 }, { 152, 329 } };
		int[] grab = { 0, 0, 0, 1, 0, 1, 0 };
		int[][] cells = { {}, { 0, 0 }, { 4, 0 }, { 5, 1 }, { 0, 2 }, { 0, 3 }, { 3, 3 } };
		int[][] at = new int[7][];
		for (int g = 1; g <= 6; g++) at[g] = new int[] { v.fromDesign(starts[g][0]), v.fromDesign(starts[g][1]) };

		polyomino(v, at[1], 0, 0, 0);
		int x = at[1][0] + 20, y = at[1][1] + 20;
		Play.drag(v, x, y, x - 40, y);
		polyomino(v, at[2], grab[2], 1, 0);
		for (int g = 2; g <= 6; g++) polyomino(v, at[g], grab[g], cells[g][0], cells[g][1]);
		assertFalse(a.isFinishing());
		Play.drag(v, x - 40, y, x, y);
		Host.saveScreen(a, "polyomino1");
		assertTrue(Play.assertCleared(a, 7001).day7Events.contains(Day7Event.clearSecretDoor));
	}
}
