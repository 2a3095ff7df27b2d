/*
 * Checks the puzzle test list row by row against ROWS. Each row is clicked, and the intent it
 * starts is compared with the expected activity and stage extra. A header row must start nothing.
 */
package jp.fentara.oneweekgame002.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.fentara.oneweekgame002.BlueprintActivity;
import jp.fentara.oneweekgame002.Host;

/**
 * The puzzle test list (settings tab): every puzzle row opens its activity with the stage its
 * scene puts (none where the scene puts none); the day header rows open nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleListTest {

	/** Row by row: null for a header, else {activity, stage or -1 for no extra}. */
	private static final Object[][] ROWS = { null, { DoorDiningActivity.class, -1 }, { TiltBlockActivity.class, -1 },
			null, { RadioActivity.class, -1 }, { PolyominoActivity.class, 0 }, { CylinderPuzzleActivity.class, -1 },
			{ LightBoxActivity.class, -1 }, { TenkeyActivity.class, -1 }, { CircuitBlockActivity.class, 0 },
			null, { AttacheCaseActivity.class, -1 }, { MapPuzzleActivity.class, -1 }, { TelephoneActivity.class, 0 },
			{ CircuitBlockActivity.class, 1 },
			null, { SkeletonPuzzleActivity.class, -1 }, { PlasterPuzzleActivity.class, -1 }, { SlidePuzzleActivity.class, 0 },
			{ PianoPuzzleActivity.class, -1 }, { DonotOpenBoxActivity.class, -1 }, { BlackBoardActivity.class, -1 },
			null, { WarehousePuzzleActivity.class, -1 }, { ButtonPuzzleActivity.class, -1 }, { BlueprintActivity.class, -1 },
			{ CircuitBlockActivity.class, 2 },
			null, { MatchingPuzzleActivity.class, 0 }, { SlidePuzzleActivity.class, 1 }, { RotationPuzzleActivity.class, -1 },
			null, { BombPuzzleActivity.class, -1 }, { PolyominoActivity.class, 1 }, { MatchingPuzzleActivity.class, 1 },
			{ CircuitBlockActivity.class, 3 } };

	@Test
	public void eachRowOpensItsPuzzleAtItsStage() throws Exception {
		Host.startGame(10);
		Host.buyFullVersion();
		PuzzleTestActivity list = Robolectric.buildActivity(PuzzleTestActivity.class).setup().get();
		Host.saveScreen(list, "puzzletest");
		ListView view = list.getListView();
		// The counts must be equal so that ROWS stays aligned with the list; a row added or
		// removed on either side fails here.
		assertEquals(ROWS.length, view.getCount());
		for (int i = 0; i < ROWS.length; i++) {
			// Each click goes through performItemClick with a freshly built row view, standing in
			// for a tap on the row.
			view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
			// getNextStartedActivity removes the intent it returns, so each row sees only what its
			// own click started.
			Intent next = shadowOf(list).getNextStartedActivity();
			String label = (String) view.getItemAtPosition(i);
			// Header labels begin with the marker string, and clicking them starts no activity.
			if (ROWS[i] == null) {
				assertTrue(label, label.startsWith("■■■"));
				assertNull(label, next);
			} else {
				assertEquals(label, ((Class<?>) ROWS[i][0]).getName(), next.getComponent().getClassName());
				// -1 is both the getIntExtra default and the table's no-stage value, so this line
				// alone cannot tell them apart. The next line requires the extra to be absent
				// exactly when the expected stage is negative.
				assertEquals(label, ROWS[i][1], next.getIntExtra("stage", -1));
				assertEquals(label, (int) ROWS[i][1] < 0, !next.hasExtra("stage"));
			}
		}
	}
}
