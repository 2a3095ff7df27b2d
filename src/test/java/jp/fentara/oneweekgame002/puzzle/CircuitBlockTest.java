package jp.fentara.oneweekgame002.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.Host;

/**
 * The circuit board of days 2 and 3: blocks are taken from the drawer, turned by a tap and
 * dropped on the cells isSolved checks, then the button is pressed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircuitBlockTest {

	public CircuitBlockActivity activity;
	private CircuitPuzzleView board;

	public void open(int stage) throws Exception {
		activity = Play.open(CircuitBlockActivity.class, stage);
		Host.saveScreen(activity, "puzzle_circuit" + stage);
		board = (CircuitPuzzleView) activity.boardView;
		// The help overlay goes away with a tap.
		Play.tap(activity.overlayView, 10, 10);
		assertNull(activity.overlayView);
	}

	private CircuitPuzzleView.CircuitBlock block(int group) {
		List<CircuitPuzzleView.CircuitBlock> blocks = ReflectionHelpers.getField(board, "pieces");
		for (CircuitPuzzleView.CircuitBlock b : blocks) {
			if (b.group == group) return b;
		}
		throw new AssertionError("no block " + group);
	}

	/** Presses the block's middle, lifts it (the drawer closes), and drops it with its top-left on a cell. */
	private void dropOn(CircuitPuzzleView.CircuitBlock b, int col, int row) throws InterruptedException {
		Point at = b.getPosition(), size = b.getSize();
		int x = at.x + size.x / 2, y = at.y + size.y / 2;
		Play.touch(board, MotionEvent.ACTION_DOWN, x, y);
		Play.touch(board, MotionEvent.ACTION_MOVE, x, y - 30);
		Play.settle();
		x += board.origin.x + (int) (col * board.cellWidth) + 2 - at.x;
		y += board.origin.y + (int) (row * board.cellHeight) + 2 - at.y;
		Play.touch(board, MotionEvent.ACTION_MOVE, x, y);
		Play.touch(board, MotionEvent.ACTION_UP, x, y);
	}

	/** Opens the drawer, takes the block, turns it a quarter turn per tap, and drops it on its cell. */
	public void place(int group, int turns, int col, int row) throws InterruptedException {
		Play.tap(board, activity.contentLayout.getWidth() / 2, activity.contentLayout.getHeight() - board.fromDesign(26));
		Play.settle();
		CircuitPuzzleView.CircuitBlock b = block(group);
		if (turns == 0) {
			dropOn(b, col, row);
		} else {
			dropOn(b, 0, 0);
			for (int i = 0; i < turns; i++) {
				Point at = b.getPosition(), size = b.getSize();
				Play.tap(board, at.x + size.x / 2, at.y + size.y / 2);
				Play.settle();
			}
			dropOn(b, col, row);
		}
		assertTrue(b.placed);
		assertEquals(col, b.gridX);
		assertEquals(row, b.gridY);
		assertEquals(90 * turns, b.angle, 0);
	}

	public void pressButton() {
		Play.tap(board, board.origin.x + board.fromDesign(194 + 16), board.origin.y + board.fromDesign(25 + 16));
	}

	@Test
	public void day2BoardSolvedThenPowered() throws Exception {
		GameManager game = Host.startGame(10);
		game.items.add(Item.circuitBlock1);
		open(0);
		pressButton();
		Play.assertWrongToast();

		place(10, 0, 0, 3);
		place(11, 3, 4, 2);
		place(12, 1, 3, 5);
		place(20, 0, 4, 8);
		place(21, 0, 1, 4);
		Host.saveScreen(activity, "puzzle_circuit0_solved");
		assertFalse(activity.isFinishing());
		pressButton();
		game = Play.assertCleared(activity, 2005);
		assertTrue(game.day2Events.contains(GameManager.Day2Event.clearBoard));
		assertFalse(game.items.contains(Item.circuitBlock1));
	}

	@Test
	public void day3VoiceChangerSolvedThenPowered() throws Exception {
		GameManager game = Host.startGame(10);
		game.items.add(Item.circuitBlock4);
		open(1);
		// Blocks lifted from the open drawer must not lie under ones already placed.
		place(20, 0, 1, 6);
		place(21, 0, 2, 5);
		place(11, 3, 4, 4);
		place(10, 0, 0, 7);
		place(12, 1, 0, 3);
		place(13, 0, 2, 8);
		place(14, 1, 5, 0);
		place(15, 0, 1, 3);
		pressButton();
		game = Play.assertCleared(activity, 3002);
		assertTrue(game.day3Events.contains(GameManager.Day3Event.circuitVoiceChanger));
		assertFalse(game.items.contains(Item.circuitBlock4));
	}
}
