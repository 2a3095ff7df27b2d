/*
 * Shows a BoxSequenceView over a full-size board image. Clearing records a day-4 event and saves
 * before the base class's clear handling, and the candy button requests a fixed hint.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import app.puzzle.BoxSequenceView;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.R;

public class DonotOpenBoxActivity extends PuzzleActivity {
	BoxSequenceView boxView;
	
	@Override
	public int getClearId() {
		return 4005;
	}
	
	@Override
	public boolean isCandyEnabled() {
		return true;
	}
	
	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();
		manager.day4Events.add(Day4Event.clearBox);
		manager.save();
		super.onStageClear();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle);
		contentLayout = (RelativeLayout)findViewById(R.id.puzzle_view);
	}
	
	@Override
	public void setupBoard() {
		loadBoardImage("dontbox.png", LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The box view is added after the board image, so as a later child of contentLayout it
		// draws on top and gets touches first.
		boxView = new BoxSequenceView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		boxView.setLayoutParams(layoutParams);
		contentLayout.addView(boxView);
	}

	@Override
	public void onCandyClicked() {
		requestHint(4060);
	}
}
