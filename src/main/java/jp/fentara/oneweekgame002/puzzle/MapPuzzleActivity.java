/*
 * Uses its own layout with a map ImageView instead of loading a board image, and lays a MapScreen
 * over it; the reset button restarts the map view. Clearing records a day-3 event and saves before
 * the base class's clear handling, and the candy button requests a fixed hint.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.puzzle.MapScreen;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day3Event;
import jp.fentara.oneweekgame002.R;

public class MapPuzzleActivity extends PuzzleActivity {
	MapScreen mapPuzzleView;
	private ImageView mapImage;

	@Override
	public int getClearId() {
		return 3001;
	}
	
	@Override
	public boolean isCandyEnabled() {
		return true;
	}
	
	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();
		manager.day3Events.add(Day3Event.clearMap);
		manager.save();
		super.onStageClear();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle_map);
		contentLayout = (RelativeLayout)findViewById(R.id.puzzle_view);
		mapImage = (ImageView)findViewById(R.id.mapView);
		resetEnabled = true;
	}
	
	@Override
	public void setupBoard() {
		// The board geometry comes from the map view itself: origin (0, 0) and its current size,
		// which is 0 by 0 until that view has been laid out.
		imageOrigin = new Point(0, 0);
		imageSize = new Point(mapImage.getWidth(), mapImage.getHeight());
		mapPuzzleView = new MapScreen(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		mapPuzzleView.setLayoutParams(layoutParams);
		// Inserted right after the map image so it draws above it; if the map image is not a
		// child, the index is -1 + 1 = 0.
		contentLayout.addView(mapPuzzleView, contentLayout.indexOfChild(mapImage)+1);
	}

	
	@Override
	public void onCandyClicked() {
		requestHint(3030);
	}

	@Override
	public void onResetClicked() {
		mapPuzzleView.restart();
	}
}
