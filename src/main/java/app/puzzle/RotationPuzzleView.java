/*
 * Four dial pieces sit in a 2x2 grid over the board image. Releasing a dial sets a target 90
 * degrees past its angle and hands the dial to finishPiece. canScroll then steps the dials toward
 * their targets, and onDraw draws each bitmap rotated about its centre. checkComplete compares the
 * dials, in list order, with answer.
 */
package app.puzzle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

/**
 * 回転パズルのビュー
 * 台の上に2x2で並んだ4つの錠は、タップするたびに時計回りに90度回る。回り終わったときに
 * どの錠も錠のメモの向き（右、左、下、上）を向いていればクリア。
 */
public class RotationPuzzleView extends PuzzleView {

	public class Dial extends PuzzlePiece {
		@Override
		public void onReleased(int x, int y) {
			super.onReleased(x, y);
			turn(this);
		}
	}

	/**
	 * 錠のメモの向き。上向きを0とした時計回りの角度で、左上、右上、左下、右下の順
	 */
	static int answer[] = new int[]{90, 270, 180, 0};

	private ArrayList<Dial> dials = new ArrayList<Dial>();

	/**
	 * The four dials start pointing up (angle 0), 240x240 each, 50 in from the base image's
	 * corner and 260 apart.
	 */
	public RotationPuzzleView(PuzzleActivity activity) {
		super(activity);
		Point base = activity.getImageOrigin();
		for (int i = 0; i < answer.length; i++) {
			Dial d = new Dial();
			d.group = i + 1;
			// Index i maps to column i % 2 and row i / 2, so i = 3 sits 310 right and 310 down,
			// which matches the order of answer.
			d.position = new Point(base.x + toPx(50 + 260 * (i % 2)), base.y + toPx(50 + 260 * (i / 2)));
			d.pivot = new Point(toPx(240), toPx(240));
			d.bitmap = loadImage("rotate_piece" + d.group + ".png", d.pivot.x, d.pivot.y);
			dials.add(d);
		}
	}

	@Override
	public void detach() {
		super.detach();
		for (int i = 0; i < dials.size(); i++) {
			dials.get(i).recycleBitmap();
		}
	}

	@Override
	public void pressPointer(int slot, int x, int y) {
		super.pressPointer(slot, x, y);
		for (int i = 0; i < dials.size(); i++) {
			Dial d = dials.get(i);
			if (d.contains(x, y)) {
				startDrag(d, slot, x, y);
				return;
			}
		}
	}

	/**
	 * A tap while the dial still turns is ignored.
	 */
	void turn(Dial d) {
		if (d.moving) {
			return;
		}
		// The target builds on the angle already reached, so a dial at 90 gets 180.
		d.targetAngle = d.angle + 90;
		finishPiece(d, 1);
		GameManager.getInstance().playSe(activity, 19);
	}

	@Override
	public boolean canScroll() {
		boolean result = false;
		for (int i = 0; i < dials.size(); i++) {
			// The loop does not stop at the first moving dial, so every dial is advanced on each
			// call; if any advance(5) reports true, the result is true.
			if (dials.get(i).advance(5)) {
				result = true;
			}
		}
		// The view is redrawn on every call, even when no dial moved.
		postInvalidate();
		return result;
	}

	/**
	 * Called once the dials have stopped turning.
	 */
	public void checkComplete() {
		for (int i = 0; i < dials.size(); i++) {
			// answer is indexed like the dial list, so this check relies on the constructor adding
			// the dials in grid order.
			if (dials.get(i).angle != answer[i]) {
				return;
			}
		}
		activity.onStageClear();
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < dials.size(); i++) {
			Dial d = dials.get(i);
			// A fresh matrix is made per dial and frame, because post calls accumulate and would
			// carry over the previous dial's transform.
			Matrix m = new Matrix();
			// 中心で回してから位置へ
			m.postTranslate(-d.pivot.x / 2, -d.pivot.y / 2);
			m.postRotate(d.angle);
			m.postTranslate(d.pivot.x / 2, d.pivot.y / 2);
			m.postTranslate(d.position.x, d.position.y);
			canvas.drawBitmap(d.bitmap, m, null);
		}
	}
}
