/*
 * Three rings each show one letter of a five-letter vertical strip through a fixed window. A press
 * inside a window starts a drag, and the release turns that ring one letter, 72 degrees, through
 * finishPiece. canScroll advances the rings toward their targets, and onDraw shifts each strip up
 * by its angle and clips it to the window.
 */
package puzzleviews;

import android.graphics.Canvas;
import android.graphics.Point;

import app.puzzle.PuzzleView;

import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

/**
 * 円筒パズルのビュー
 * 3つのリングをタップで回し、窓に「コイル」がそろうと開く
 */
public class CylinderView extends PuzzleView {
	/**
	 * リング1周の文字数。1文字で72度回る
	 */
	static final int LETTERS = 5;
	/**
	 * 各リングの正解の文字 (cylinder_ring1..3.png の上から何番目か)
	 */
	static int[] solution = { 2, 1, 3 };

	public class Ring extends PuzzlePiece {
		@Override
		public void onReleased(int x, int y) {
			turnRing(this);
		}
	}

	public Point origin;
	public Point windowSize;
	private ArrayList<Ring> rings = new ArrayList<Ring>();

	public CylinderView(PuzzleActivity activity) {
		super(activity);

		Point imageOrigin = activity.getImageOrigin();
		origin = new Point(imageOrigin.x + toPx(80), imageOrigin.y + toPx(150));
		windowSize = new Point(toPx(120), toPx(120));

		for (int i = 0; i < 3; i++) {
			Ring ring = new Ring();
			ring.group = i + 1;
			// position は窓の左上。画像は文字を縦に並べた帯
			ring.position = new Point(origin.x + toPx(180) * i, origin.y);
			// The strip is five windows tall, so pivot.y is the whole strip rather than the
			// visible window.
			ring.pivot = new Point(windowSize.x, windowSize.y * LETTERS);
			ring.bitmap = loadImage(String.format("cylinder_ring%d.png", i + 1), ring.pivot.x, ring.pivot.y);
			rings.add(ring);
		}
	}

	@Override
	public void detach() {
		super.detach();
		for (int i = 0; i < rings.size(); i++) {
			rings.get(i).recycleBitmap();
		}
	}

	@Override
	public void pressPointer(int slot, int x, int y) {
		super.pressPointer(slot, x, y);
		// 回っている間は触れない
		if (locked) return;
		for (int i = 0; i < rings.size(); i++) {
			Ring ring = rings.get(i);
			// The hit test uses only the window rectangle, since the piece's pivot spans the full
			// strip.
			if (x >= ring.position.x && x < ring.position.x + windowSize.x
					&& y >= ring.position.y && y < ring.position.y + windowSize.y) {
				startDrag(ring, slot, x, y);
				return;
			}
		}
	}

	/**
	 * 1文字ぶん回す。回し終える前に正解がそろえばクリア
	 */
	void turnRing(Ring ring) {
		GameManager.getInstance().playSe(activity, 19);
		// 360 / LETTERS is 72 in integer arithmetic, so a ring whose angle is 144 gets a target of
		// 216.
		ring.targetAngle = ring.angle + 360 / LETTERS;
		finishPiece(ring, 1);

		for (int i = 0; i < rings.size(); i++) {
			Ring r = rings.get(i);
			// For example, ring 1 after two taps has a target of 144; 144 / 72 = 2 and 2 % 5 = 2,
			// which matches solution[0]. The modulo also maps seven taps, a target of 504, back to
			// 2.
			if (Math.round(r.targetAngle / (360 / LETTERS)) % LETTERS != solution[i]) {
				return;
			}
		}
		activity.onStageClear();
	}

	@Override
	public boolean canScroll() {
		boolean result = false;
		for (int i = 0; i < rings.size(); i++) {
			// There is no early exit, so every ring advances on each call.
			if (rings.get(i).advance(4)) result = true;
		}
		postInvalidate();
		return result;
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < rings.size(); i++) {
			Ring ring = rings.get(i);
			// 角度のぶん帯を上へずらし、窓の中だけ描く。続きは帯をもう1枚つなげる
			int offset = (int) (ring.angle / (360 / LETTERS) * windowSize.y);
			canvas.save();
			canvas.clipRect(ring.position.x, ring.position.y, ring.position.x + windowSize.x, ring.position.y + windowSize.y);
			drawBitmap(canvas, ring.bitmap, ring.position.x, ring.position.y - offset);
			drawBitmap(canvas, ring.bitmap, ring.position.x, ring.position.y - offset + ring.pivot.y);
			canvas.restore();
		}
	}
}
