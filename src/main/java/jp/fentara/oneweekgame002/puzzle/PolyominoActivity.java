/*
 * One activity serves two polyomino boards, chosen by the "stage" intent extra, which defaults to
 * 0. Stage 0 is the day-2 board (clear 2000, hint 2020, board 42 scaled pixels from the top).
 * Stage 1 is the day-7 secret-door board (clear 7001, hint 7020, board at the top). Any other
 * stage gets clear id 0, no day event, no board picture and an inert candy button, yet still adds
 * the board view.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.widget.RelativeLayout;

import app.puzzle.PolyominoBoardView;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

/**
 * ポリオミノの仕掛け（stageで盤面を切り替える）
 */
public class PolyominoActivity extends PuzzleActivity {
	private PolyominoBoardView polyominoView = null;
	public int stage = 0;

	@Override
	public int getClearId() {
		if (stage == 0) {
			return 2000;
		} else if (stage == 1) {
			return 7001;
		}

		// The base class treats 0 as having no clear id and hides the clear button.
		return 0;
	}

	@Override
	public boolean isCandyEnabled() {
		return true;
	}

	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();

		if (stage == 0) {
			manager.day2Events.add(GameManager.Day2Event.clearPolyomio);
		} else if (stage == 1) {
			manager.day7Events.add(GameManager.Day7Event.clearSecretDoor);
		}

		manager.save();

		super.onStageClear();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in onCreate so that the stage is known before the first focus change calls
		// getClearId and setupBoard.
		stage = getIntent().getIntExtra("stage", 0);

		setContentView(R.layout.puzzle);
		contentLayout = (RelativeLayout) findViewById(R.id.puzzle_view);
	}

	@Override
	public void onCandyClicked() {
		int hintId = 0;

		if (stage == 0) {
			hintId = 2020;
		} else if (stage == 1) {
			hintId = 7020;
		} else {
			return;
		}

		requestHint(hintId);
	}

	@Override
	public void setupBoard() {
		if (stage == 0) {
			// 42 is scaled by displayScale. A 768-pixel-wide display gives 42 px, and a 1080-wide
			// one gives 59 px.
			loadBoardImage("polyomino_board.png", -1, (int) (42 * displayScale));
		} else if (stage == 1) {
			loadBoardImage("polyomino_board2.jpg", -1, 0);
		}

		polyominoView = new PolyominoBoardView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		polyominoView.setLayoutParams(layoutParams);
		contentLayout.addView(polyominoView);
	}
}
