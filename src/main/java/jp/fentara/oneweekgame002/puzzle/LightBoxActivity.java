/*
 * Shows a LightGridView over a full-size light box board image. Clearing records a day-2 event and
 * saves before the base class's clear handling, and the candy button requests a fixed hint.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import app.puzzle.LightGridView;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.R;

public class LightBoxActivity extends PuzzleActivity {
	LightGridView lightBoxView;
	
	@Override
	public int getClearId() {
		return 2002;
	}
	
	@Override
	public boolean isCandyEnabled() {
		return true;
	}
	
	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();
		manager.day2Events.add(Day2Event.clearLightbox);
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
		loadBoardImage("lightbox.png", LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The grid view fills the layout and is added after the image, so as a later child it
		// draws above it.
		lightBoxView = new LightGridView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		lightBoxView.setLayoutParams(layoutParams);
		contentLayout.addView(lightBoxView);
	}

	@Override
	public void onCandyClicked() {
		requestHint(2030);
	}
}
