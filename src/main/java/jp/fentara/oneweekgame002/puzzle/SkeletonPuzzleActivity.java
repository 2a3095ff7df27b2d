/*
 * Hosts the skeleton-matching puzzle, drawn entirely by a SkeletonPuzzleView that fills the
 * content layout. Unlike the other puzzle screens here, setupBoard loads no board image; it only
 * adds the view and passes it displayScale. The hint button is enabled and requests hint 4010.
 * Clearing records the day-4 event and saves before the base clear handling runs.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.widget.RelativeLayout;

import app.puzzle.SkeletonPuzzleView;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.R;

public class SkeletonPuzzleActivity extends PuzzleActivity {
    private SkeletonPuzzleView skeletonView = null;
    
	/* (非 Javadoc)
	 * @see jp.fentara.oneweekgame002.puzzle.PuzzleActivity#getClearId()
	 */
	@Override
	public int getClearId() {
		return 4000;
	}

    @Override
    public boolean isCandyEnabled() {
        return true;
    }

	@Override
	public void onStageClear() {
		GameManager gameManager = GameManager.getInstance();
		// Only the event is recorded here; no items are removed, unlike the radio and rotation
		// puzzles.
		gameManager.day4Events.add(Day4Event.clearSkelton);
		gameManager.save();
		super.onStageClear();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle);
		contentLayout = (RelativeLayout)findViewById(R.id.puzzle_view);
	}

	@Override
	public void onCandyClicked() {
		requestHint(4010);
	}

    @Override
    public void setupBoard() {
        // ステージ設定
        skeletonView = new SkeletonPuzzleView(this);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        skeletonView.setLayoutParams(params);
        contentLayout.addView(skeletonView);
        // The scale is set after the view is added, so the view can size its drawing to the
        // current display.
        skeletonView.setScale(displayScale);
    }
}
