/*
 * Lays a ButtonBoardView over a board image and turns on the reset button in onCreate, so the
 * player can start over. On clear it records a day-5 event and saves before handing off to the
 * base class. The candy button requests a fixed hint, and reset is passed straight to the board
 * view.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import puzzleviews.ButtonBoardView;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.R;

public class ButtonPuzzleActivity extends PuzzleActivity {
	ButtonBoardView buttonView;
	
	@Override
	public int getClearId() {
		return 5001;
	}
	
	@Override
	public boolean isCandyEnabled() {
		return true;
	}
	
	@Override
	public void onStageClear() {
		GameManager gameManager = GameManager.getInstance();
		gameManager.day5Events.add(Day5Event.clearWaterPlant);
		gameManager.save();
		super.onStageClear();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle);
		contentLayout = (RelativeLayout)findViewById(R.id.puzzle_view);
		resetEnabled = true;
	}
	
	@Override
	public void setupBoard() {
		// -1 is the value of FILL_PARENT, so both image sizes fill the layout as in the other
		// boards.
		loadBoardImage("keybtn_board.png", -1, -1);
		buttonView = new ButtonBoardView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		buttonView.setLayoutParams(layoutParams);
		contentLayout.addView(buttonView);
	}
	
	@Override
	public void onCandyClicked() {
		requestHint(5020);
	}

	@Override
	public void onResetClicked() {
		buttonView.reset();
	}
}
