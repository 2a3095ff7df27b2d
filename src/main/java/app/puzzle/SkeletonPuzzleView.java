package app.puzzle;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

/**
 * 骸骨の絵合わせのビュー
 * 骸骨の絵を横に4つに切った札（頭、胸、腰、脚）が縦に並んでいる。札をドラッグして別の段で離すと
 * その段の札と入れ替わる。上から頭、胸、腰、脚の順に並べばクリア。
 */
public class SkeletonPuzzleView extends PuzzleView {

	/**
	 * group is the strip's part (1 head, 2 chest, 3 hip, 4 legs); row is the place it now holds,
	 * 0 at the top.
	 */
	public class Strip extends PuzzlePiece {
		public int row = -1;
		public Point touchPoint = null;

		@Override
		public void onPressed(int x, int y) {
			super.onPressed(x, y);
			touchPoint = new Point(x, y);
		}

		@Override
		public boolean hasDragged(int x, int y) {
			if (!super.hasDragged(x, y)) {
				return false;
			}
			// 縦にだけ動く
			position.y += y - touchPoint.y;
			touchPoint.y = y;
			invalidate();
			return true;
		}

		@Override
		public void onReleased(int x, int y) {
			super.onReleased(x, y);
			drop(this, y);
		}
	}

	/**
	 * 札の初めの並び（上から）
	 */
	static int startOrder[] = new int[]{3, 1, 4, 2};

	public Point origin;
	public Point stripSize;
	private ArrayList<Strip> strips = new ArrayList<Strip>();

	public SkeletonPuzzleView(PuzzleActivity activity) {
		super(activity);
	}

	/**
	 * Lays the strips out at this scale: 480x180 each, stacked from 120 down, centred in the
	 * layout (no board image is loaded for this puzzle).
	 */
	public void setScale(float scale) {
		this.scale = scale;
		stripSize = new Point(toPx(480), toPx(180));
		origin = new Point((activity.contentLayout.getWidth() - stripSize.x) / 2, toPx(120));
		for (int i = 0; i < startOrder.length; i++) {
			Strip s = new Strip();
			s.group = startOrder[i];
			s.row = i;
			s.position = new Point(origin.x, origin.y + stripSize.y * i);
			s.pivot = new Point(stripSize.x, stripSize.y);
			s.bitmap = loadImage("skeleton_piece" + s.group + ".png", s.pivot.x, s.pivot.y);
			strips.add(s);
		}
	}

	@Override
	public void detach() {
		super.detach();
		for (int i = 0; i < strips.size(); i++) {
			strips.get(i).recycleBitmap();
		}
	}

	@Override
	public void pressPointer(int slot, int x, int y) {
		super.pressPointer(slot, x, y);
		for (int i = 0; i < strips.size(); i++) {
			Strip s = strips.get(i);
			if (s.contains(x, y)) {
				// 最後に描いて前面に出す
				strips.remove(i);
				strips.add(s);
				startDrag(s, slot, x, y);
				return;
			}
		}
	}

	/**
	 * Swaps the strip with the one in the row where the finger lifted; outside the rows it goes
	 * back to its own row.
	 */
	void drop(Strip s, int y) {
		if (y >= origin.y && y < origin.y + stripSize.y * strips.size()) {
			int row = (y - origin.y) / stripSize.y;
			for (int i = 0; i < strips.size(); i++) {
				Strip other = strips.get(i);
				if (other != s && other.row == row) {
					other.row = s.row;
					other.position.y = origin.y + stripSize.y * other.row;
					s.row = row;
					GameManager.getInstance().playSe(activity, 13);
					break;
				}
			}
		}
		s.position.y = origin.y + stripSize.y * s.row;
		invalidate();

		// 上から順に並んだらクリア
		for (int i = 0; i < strips.size(); i++) {
			Strip strip = strips.get(i);
			if (strip.group != strip.row + 1) {
				return;
			}
		}
		activity.onStageClear();
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < strips.size(); i++) {
			Strip s = strips.get(i);
			drawBitmap(canvas, s.bitmap, s.position.x, s.position.y);
		}
	}
}
