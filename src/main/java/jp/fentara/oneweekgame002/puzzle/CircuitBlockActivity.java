/*
 * Runs one of four circuit-board stages, chosen by the "stage" intent extra, which defaults to 0.
 * The stage picks the help overlay, clear id, background track, hint, and which items and day
 * events change on clear. A stage above 3 gets clear id 0, no hint and no overlay, and clearing it
 * changes nothing but still saves. The board is a CircuitPuzzleView stacked over a board image.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Day3Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.R;

public class CircuitBlockActivity extends PuzzleActivity {
	private CircuitPuzzleView circuitView = null;
	public int stage = 0;
	
	@Override
	public String getOverlayName() {
		// Only stages below 3 show the help overlay; null means none.
		if(stage < 3) return "circuitblock_help";
		return null;
	}

	
	@Override
	public int getClearId() {
		if(stage==0) return 2005;
		else if(stage==1) return 3002;
		else if(stage==2) return 5002;
		else if(stage==3) return 7003;
		else return 0;
	}
	
	@Override
	public boolean isCandyEnabled() {
		return true;
	}

	@Override
	public void prepareStage() {
		GameManager manager = GameManager.getInstance();
		if(stage>=2) {
			manager.playBgm(this, 2, false);
		} else {
			manager.playBgm(this, 4, false);
		}
	}
	
	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();
		// Clearing uses up the circuit items needed for that stage; for example, stage 0 removes
		// all three of the first blocks. The save runs after both the event and the item changes.
		if(stage==0) {
			manager.day2Events.add(Day2Event.clearBoard);
			manager.items.remove(Item.circuitBlock1);
			manager.items.remove(Item.circuitBlock2);
			manager.items.remove(Item.circuitBlock3);
		} else if(stage==1) {
			manager.day3Events.add(Day3Event.circuitVoiceChanger);
			manager.items.remove(Item.circuitBlock4);
		} else if(stage==2) {
			manager.day5Events.add(Day5Event.circuitSiren);
			manager.items.remove(Item.circuitBlock5);
		} else if(stage==3) {
			manager.day7Events.add(Day7Event.clearStangun);
			manager.items.remove(Item.circuitBoard);
			manager.items.remove(Item.manual);
		}
		manager.save();
		super.onStageClear();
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
		if(stage==0) hint = 2070;
		else if(stage==1) hint = 3040;
		else if(stage==2) hint = 5030;
		else if(stage==3) hint = 7050;
		// A hint of 0 means the stage is outside 0–3, so no hint is requested.
		if(hint!=0) requestHint(hint);
	}
	
	@Override
	public void setupBoard() {
		// The board image height is 40 scaled pixels, for example 80 at a displayScale of 2.
		loadBoardImage("circuit_board.png", LayoutParams.FILL_PARENT, (int)(40*displayScale));

		circuitView = new CircuitPuzzleView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		circuitView.setLayoutParams(layoutParams);
		contentLayout.addView(circuitView);
		// initialize is called only after the view has been added to the layout.
		circuitView.initialize(this);
	}


	/**
	 * Left empty, whereas MatchingPuzzleActivity checks for a solved board here.
	 */
	@Override
	public void onBoardReady() {}
	
}
