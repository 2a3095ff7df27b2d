/*
 * Runs one of two matching stages, chosen by the "stage" intent extra, which defaults to 0. The
 * stage picks the clear id, board image, hint and what clearing records, while both stages share
 * one help overlay. The solved check runs in onBoardReady. Any other stage gets clear id 0, no
 * board image and no hint, but the board view is still added.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.R;

public class MatchingPuzzleActivity extends PuzzleActivity {
	private MatchingPuzzleView matchingBoard = null;
	public int stage = 0;
	
	@Override
	public String getOverlayName() {
		return "matching_help";
	}

	@Override
	public int getClearId() {
		if(stage==0) return 6001;
		else if(stage==1) return 7002;
		else return 0;
	}
	
	@Override
	public boolean isCandyEnabled() {
		return true;
	}

	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();
		if(stage==0) {
			manager.day6Events.add(Day6Event.clearBookshelf);
			// Stage 0 also uses up the telephone memo item; stage 1 only records its event.
			manager.items.remove(Item.angelaTelephoneMemo);
		} else if(stage==1) {
			manager.day7Events.add(Day7Event.clearUnderpathDoor);
		}
		manager.save();
		super.onStageClear();
	}
	
	@Override
	public void onBoardReady() {
		// 回り終わってからクリア判定
		if(matchingBoard.isSolved()) onStageClear();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stage = getIntent().getIntExtra("stage", 0);
		setContentView(R.layout.puzzle);
		contentLayout = (RelativeLayout)findViewById(R.id.puzzle_view);
	}
		
	@Override
	public void onCandyClicked() {
		int hint = 0;
		if(stage==0) hint = 6010;
		else if(stage==1) hint = 7040;
		if(hint!=0) requestHint(hint);
	}
	
	@Override
	public void setupBoard() {
		if(stage==0) {
			loadBoardImage("matching_board1.png", LayoutParams.FILL_PARENT, (int)(40*displayScale));
		} else if(stage==1) {
			// Stage 1 passes a height of 0, where stage 0 uses 40 scaled pixels, for example 80 at
			// a displayScale of 2.
			loadBoardImage("matching_board2.jpg", LayoutParams.FILL_PARENT, 0);
		}
		
		matchingBoard = new MatchingPuzzleView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		matchingBoard.setLayoutParams(layoutParams);
		contentLayout.addView(matchingBoard);
	}

}
