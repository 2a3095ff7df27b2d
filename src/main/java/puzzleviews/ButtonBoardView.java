package puzzleviews;

import app.puzzle.PuzzleView;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;

/**
 * 浄水場の鍵ボタン盤のビュー
 */
public class ButtonBoardView extends PuzzleView {
	public ButtonBoardView(PuzzleActivity activity) {
		super(activity);
	}

	public void reset() {
	}
}
