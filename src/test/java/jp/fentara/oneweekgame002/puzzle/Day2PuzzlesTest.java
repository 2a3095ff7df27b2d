/*
 * Robolectric tests that play each day-2 puzzle (radio, polyomino, cylinder, light box and tenkey)
 * the way a player would. Each test sets up day 2 and opens the puzzle through Play. It then
 * drives the puzzle with taps or drags at coordinates worked out from the board's own geometry.
 * Each test ends with Play.assertCleared on the puzzle's clear id and checks that the matching
 * Day2Event was saved. Play.assertCleared reloads GameManager from its stores, so every check is
 * on saved state.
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

import app.puzzle.KeypadScene;
import app.puzzle.LightGridView;
import app.puzzle.PolyominoBoardView;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.Host;
import puzzleviews.CylinderView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Day2PuzzlesTest {

	/**
	 * Starts a game, unlocks the full version and switches the day to 2 through reflection. Every
	 * test calls this before opening its puzzle.
	 */
	private static GameManager startDay2() throws Exception {
		GameManager game = Host.startGame(10);
		Host.buyFullVersion();
		ReflectionHelpers.callInstanceMethod(game, "setDay", ClassParameter.from(int.class, 2));
		return game;
	}

	@Test
	public void radioTunedTo623WithTheSheetsClears() throws Exception {
		GameManager game = startDay2();
		game.items.add(Item.sheet1);
		game.items.add(Item.sheet2);
		game.items.add(Item.sheet3);

		// Another number just closes the radio.
		RadioActivity radio = Play.open(RadioActivity.class, -1);
		// The dial has not been changed yet, so it holds another number. Pressing now closes the
		// radio without starting the clear screen.
		Play.press((View) ReflectionHelpers.getField(radio, "radioButton"));
		assertTrue(radio.isFinishing());
		assertNull(shadowOf(radio).getNextStartedActivity());

		radio = Play.open(RadioActivity.class, -1);
		// Digit d's arrow is at design x columns[d] and design y 325, and it is tapped ups[d]
		// times. Play.px multiplies by displayScale, so the points follow the screen size.
		int[] ups = { 6, 2, 3 };
		int[] columns = { 243, 387, 526 };
		for (int d = 0; d < 3; d++) {
			for (int i = 0; i < ups[d]; i++) {
				Play.tap(radio.boardImageView, Play.px(radio, columns[d]), Play.px(radio, 325));
			}
		}
		Host.saveScreen(radio, "puzzle_radio");
		Play.press((View) ReflectionHelpers.getField(radio, "radioButton"));
		// 2003 is the radio's clear id. Clearing also removes sheets 1 and 3 from the saved items.
		game = Play.assertCleared(radio, 2003);
		assertTrue(game.day2Events.contains(Day2Event.clearRadio));
		assertFalse(game.items.contains(Item.sheet1));
		assertFalse(game.items.contains(Item.sheet3));
	}

	@Test
	public void polyominoFiveStonesFillTheGrid() throws Exception {
		startDay2();
		PolyominoActivity poly = Play.open(PolyominoActivity.class, 0);
		Host.saveScreen(poly, "puzzle_polyomino0");
		PolyominoBoardView board = (PolyominoBoardView) poly.boardView;
		// The grid is 9 cells across and 6 down, so cw and ch are the size of one cell.
		float cw = board.boardSize.x / 9f, ch = board.boardSize.y / 6f;
		// start (design, 320 across), cell grabbed inside the piece, target cell on the grid
		int[][] moves = { { 137, 320, 0, 0, 0, 0 }, { 20, 200, 2, 0, 5, 0 }, { 20, 308, 0, 0, 0, 2 },
				{ 30, 193, 0, 0, 4, 2 }, { 137, 212, 0, 0, 2, 3 } };
		// In each row, m[0] and m[1] are the piece's resting point in design units. m[2] and m[3]
		// are the cell grabbed inside the piece, and m[4] and m[5] are where the piece's cell (0,
		// 0) lands. For {20, 200, 2, 0, 5, 0} the press is at fromDesign(20) + 2.5 cells and the
		// lift at origin.x + 7.5 cells, which is grid column 7. That puts the piece's corner in
		// column 5.
		for (int[] m : moves) {
			// The puzzle must stay open until the fifth piece is placed.
			assertFalse(poly.isFinishing());
			int x = board.fromDesign(m[0]) + (int) (cw * (m[2] + 0.5f));
			int y = board.fromDesign(m[1]) + (int) (ch * (m[3] + 0.5f));
			int tx = board.origin.x + (int) (cw * (m[4] + m[2] + 0.5f));
			int ty = board.origin.y + (int) (ch * (m[5] + m[3] + 0.5f));
			Play.drag(board, x, y, tx, ty);
		}
		GameManager game = Play.assertCleared(poly, 2000);
		assertTrue(game.day2Events.contains(Day2Event.clearPolyomio));
	}

	@Test
	public void cylinderRingsTurnedToKoiruOpen() throws Exception {
		startDay2();
		CylinderPuzzleActivity cylinder = Play.open(CylinderPuzzleActivity.class, -1);
		CylinderView view = (CylinderView) cylinder.boardView;
		int[] turns = { 2, 1, 3 };
		for (int r = 0; r < 3; r++) {
			for (int i = 0; i < turns[r]; i++) {
				assertFalse(cylinder.isFinishing());
				// Ring r lies toPx(180) to the right of ring r - 1, and each tap hits the middle
				// of its window.
				Play.tap(view, view.origin.x + view.toPx(180) * r + view.windowSize.x / 2, view.origin.y + view.windowSize.y / 2);
				Play.settle();
			}
		}
		Host.saveScreen(cylinder, "puzzle_cylinder");
		GameManager game = Play.assertCleared(cylinder, 2001);
		assertTrue(game.day2Events.contains(Day2Event.clearCylinder));
	}

	@Test
	public void lightBoxSixTilesLightAll() throws Exception {
		startDay2();
		LightBoxActivity light = Play.open(LightBoxActivity.class, -1);
		LightGridView grid = (LightGridView) light.boardView;
		// The grid has 3 columns and 5 rows, and tiles are numbered 1 to 15 row by row. Tile 12 is
		// column 11 % 3 = 2 and row 11 / 3 = 3, and it is tapped at its cell centre.
		float cw = grid.cellArea.x / 3f, ch = grid.cellArea.y / 5f;
		for (int tile : new int[] { 1, 2, 4, 5, 12, 13 }) {
			assertFalse(light.isFinishing());
			Play.tap(grid, grid.origin.x + cw * ((tile - 1) % 3 + 0.5f), grid.origin.y + ch * ((tile - 1) / 3 + 0.5f));
		}
		Host.saveScreen(light, "puzzle_lightbox");
		GameManager game = Play.assertCleared(light, 2002);
		assertTrue(game.day2Events.contains(Day2Event.clearLightbox));
	}

	@Test
	public void tenkeyKeysInOrderThenOk() throws Exception {
		startDay2();
		TenkeyActivity tenkey = Play.open(TenkeyActivity.class, -1);
		KeypadScene keypad = (KeypadScene) tenkey.boardView;
		Point o = tenkey.getImageOrigin();
		// The OK button's point is a design-unit offset from the image origin, scaled by toPx.
		float okX = o.x + keypad.toPx(327 + 120), okY = o.y + keypad.toPx(615 + 40);
		float cw = keypad.boardSize.x / 3f, ch = keypad.boardSize.y / 3f;

		// OK with no keys entered is judged wrong, and the puzzle stays open.
		Play.tap(keypad, okX, okY);
		Play.assertWrongToast();
		assertFalse(tenkey.isFinishing());

		// Key n stands in column 2 - (n-1)/3, row (n-1)%3.
		for (int key : new int[] { 8, 4, 1, 7, 3, 5, 6, 2, 9 }) {
			// Key 8, for example, is column 2 - 7 / 3 = 0 and row 7 % 3 = 1. It is tapped toPx(60)
			// inside its cell, not at the cell centre.
			Play.tap(keypad, keypad.origin.x + cw * (2 - (key - 1) / 3) + keypad.toPx(60),
					keypad.origin.y + ch * ((key - 1) % 3) + keypad.toPx(60));
		}
		Host.saveScreen(tenkey, "puzzle_tenkey");
		Play.tap(keypad, okX, okY);
		GameManager game = Play.assertCleared(tenkey, 2004);
		assertTrue(game.day2Events.contains(Day2Event.clearTenkey));
	}
}
