package puzzleviews;

import app.puzzle.PuzzleView;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;

/**
 * 円筒パズルのビュー
 */
public class CylinderView extends PuzzleView {
	public CylinderView(PuzzleActivity activity) {
		super(activity);
	}
}
