package jp.fentara.oneweekgame002.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.Host;
import jp.fentara.oneweekgame002.QuizClearActivity;

/**
 * Plays a puzzle as a player does: opens it as a scene or the test list does, touches it through
 * its window, and waits for the board's animation threads to stop.
 */
public final class Play {
	/** 768x1280 px, so displayScale is 1 and design pixels are layout pixels. */
	static final String SCREEN = "w384dp-h640dp-xhdpi";

	/** Threads alive before the puzzle opened; settle never waits for these. */
	private static Set<Thread> older = new HashSet<>();

	private Play() {
	}

	/** Opens the puzzle with the "stage" extra (none when stage < 0) and gives it focus. */
	public static <T extends PuzzleActivity> T open(Class<T> type, int stage) {
		older = new HashSet<>(Thread.getAllStackTraces().keySet());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		if (stage >= 0) intent.putExtra("stage", stage);
		T activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
		settle();
		return activity;
	}

	/** Design units (768 across) to screen pixels, as the puzzles scale them. */
	public static float px(PuzzleActivity activity, float design) {
		return design * activity.displayScale;
	}

	/**
	 * One touch event at (x, y) in the view's pixels. It goes to the window, so whatever lies on
	 * top of the view there receives it.
	 */
	public static void touch(View view, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
	}

	public static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/** Taps the middle of a button. */
	public static void press(View button) {
		tap(button, button.getWidth() / 2, button.getHeight() / 2);
	}

	/**
	 * One event of fingers 0..n-1 held at points (view pixels); a press or lift is the finger's at
	 * index, as a device sends a second finger's.
	 */
	public static void fingers(View view, int action, int index, float[][] points) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = points[i][0];
			at[i].y = points[i][1];
		}
		long now = SystemClock.uptimeMillis();
		int a = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		MotionEvent e = MotionEvent.obtain(now, now, a, points.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Presses at (x0, y0), moves in four steps and lifts at (x1, y1). */
	public static void drag(View view, float x0, float y0, float x1, float y1) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
			settle();
		}
		touch(view, MotionEvent.ACTION_UP, x1, y1);
		settle();
	}

	/**
	 * Waits until the polling threads PuzzleActivity started (its ScheduledExecutorService) have
	 * ended, then for GameManager's workers, and runs what they posted.
	 */
	public static void settle() {
		try {
			// Executors' threads are named pool-N-thread-M; one just started may show no frames yet.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!older.contains(t) && t.getName().startsWith("pool-")) {
					t.join(10000);
					assertFalse("board still animating", t.isAlive());
				}
			}
			Host.waitForGame();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The clear path ran: QuizClearActivity started with no reward extras, the puzzle finished,
	 * and the clear id is among what was saved (GameManager reloaded from its stores).
	 */
	public static GameManager assertCleared(PuzzleActivity activity, int clearId) {
		settle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuizClearActivity.class.getName(), next.getComponent().getClassName());
		assertNull(next.getExtras());
		assertTrue(activity.isFinishing());
		GameManager game = GameManager.getInstance();
		game.loadSettings();
		assertTrue(game.isClearPuzzle(clearId));
		return game;
	}

	static void assertWrongToast() {
		assertEquals("何かが違うようだ", ShadowToast.getTextOfLatestToast());
	}
}
