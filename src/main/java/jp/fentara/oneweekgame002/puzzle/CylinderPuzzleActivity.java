/*
 * Shows a CylinderView over a full-size cylinder board image. Clearing records a day-2 event and
 * saves before the base class's clear handling, and the candy button requests a fixed hint.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import puzzleviews.CylinderView;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.R;

public class CylinderPuzzleActivity extends PuzzleActivity {
	private CylinderView cylinderView = null;
	
	@Override
	public int getClearId() {
		return 2001;
	}
	
	@Override
	public boolean isCandyEnabled() {
		return true;
	}
	
	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();
		manager.day2Events.add(Day2Event.clearCylinder);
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
		// Both image sizes fill the layout. The puzzle view added next also fills it and is a
		// later child, so it draws over the image.
		loadBoardImage("cylinder.png", LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		cylinderView = new CylinderView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		cylinderView.setLayoutParams(layoutParams);
		contentLayout.addView(cylinderView);
	}

	@Override
	public void onBoardReady() {
	}

	@Override
	public void onCandyClicked() {
		requestHint(2010);
	}
}
