package jp.fentara.oneweekgame002.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.Host;
import jp.fentara.oneweekgame002.QuizClearActivity;

/** Opens a puzzle as a scene does, touches its views and waits for its board animation. */
final class Play {
	private Play() {
	}

	/** Starts the puzzle with the given "stage" extra (or none if null) and gives it focus. */
	static <T extends PuzzleActivity> T open(Class<T> cls, Integer stage) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (stage != null) intent.putExtra("stage", stage.intValue());
		T activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Design units (768 across) to screen pixels, as the puzzles scale them. */
	static float px(PuzzleActivity activity, float design) {
		return design * activity.displayScale;
	}

	/**
	 * A finger down at (x, y), moved to (x2, y2) and lifted there, in the view's pixels. The events
	 * go to the window, so whatever lies on top of the view there receives them.
	 */
	static void drag(View view, float x, float y, float x2, float y2) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		if (x2 != x || y2 != y) touch(view, MotionEvent.ACTION_MOVE, x2, y2);
		touch(view, MotionEvent.ACTION_UP, x2, y2);
	}

	static void tap(View view, float x, float y) {
		drag(view, x, y, x, y);
	}

	/** Taps the middle of a button. */
	static void press(View button) {
		tap(button, button.getWidth() / 2, button.getHeight() / 2);
	}

	static void touch(View view, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
		// A button clicks in a message posted on the lift.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until PuzzleActivity's polling of the board has stopped and its last tick returned. */
	static void settle(PuzzleActivity activity) throws InterruptedException {
		for (int i = 0; i < 2000 && (ReflectionHelpers.getField(activity, "scheduler") != null || ticking()); i++) {
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean ticking() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(PuzzleActivity.class.getName() + "$")
						&& frame.getMethodName().equals("run")) return true;
			}
		}
		return false;
	}

	/**
	 * The clear path ran: the clear screen was started, the puzzle closed, and the clear id was
	 * saved. GameManager is reloaded from its store, so the caller's checks read what was saved.
	 */
	static GameManager assertCleared(PuzzleActivity activity, int clearId) throws Exception {
		Host.waitForGame();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuizClearActivity.class.getName(), next.getComponent().getClassName());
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
