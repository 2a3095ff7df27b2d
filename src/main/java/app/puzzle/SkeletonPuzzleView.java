package app.puzzle;

import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;

/**
 * 骸骨の絵合わせのビュー
 */
public class SkeletonPuzzleView extends PuzzleView {
	public SkeletonPuzzleView(PuzzleActivity activity) {
		super(activity);
	}

	public void setScale(float scale) {
		this.scale = scale;
	}
}
