package app.puzzle;

import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;

/**
 * 回転パズルのビュー
 */
public class RotationPuzzleView extends PuzzleView {
	public RotationPuzzleView(PuzzleActivity activity) {
		super(activity);
	}

	public void checkComplete() {
	}
}
