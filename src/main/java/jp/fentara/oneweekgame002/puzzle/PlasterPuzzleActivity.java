/*
 * Plaster statue puzzle screen. setupBoard centres plaster_board.png both ways through
 * loadBoardImage(-1, -1) and lays a full-screen PuzzleBoardView over it. Clearing adds the statue
 * event to the day-4 progress and saves it before the base clear flow records id 4001, and the
 * candy button asks for hint 4040.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.widget.RelativeLayout;

import app.puzzle.PuzzleBoardView;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

/**
 * 石膏像の仕掛け
 */
public class PlasterPuzzleActivity extends PuzzleActivity {
	PuzzleBoardView plasterView;

	@Override
	public int getClearId() {
		return 4001;
	}

	@Override
	public boolean isCandyEnabled() {
		return true;
	}

	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();
		manager.day4Events.add(GameManager.Day4Event.clearStatue);
		manager.save();
		super.onStageClear();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This screen uses its own layout, but that layout must still contain the puzzle_view id
		// that the next line looks up.
		setContentView(R.layout.puzzle_plaster);
		contentLayout = (RelativeLayout) findViewById(R.id.puzzle_view);
	}

	@Override
	public void onCandyClicked() {
		requestHint(4040);
	}

	@Override
	public void setupBoard() {
		loadBoardImage("plaster_board.png", -1, -1);

		plasterView = new PuzzleBoardView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		plasterView.setLayoutParams(layoutParams);
		contentLayout.addView(plasterView);
	}
}
