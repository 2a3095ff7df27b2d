/*
 * Runs a nine-key keypad puzzle. The constructor lays out a 3x3 grid of key buttons and a check
 * button, and a touch starts a drag on whatever button is under the pointer. Releasing a key
 * records it through pressKey, which lights the key and compares its group id with the next entry
 * of solution, using step and correctSoFar as shared state. Releasing the check button calls
 * checkSolution, which either clears the stage or shows an error and resets every key.
 */
package app.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

public class KeypadScene extends PuzzleView {
	/**
	 * Expected order of key group ids, one per press. Ids come from the constructor's layout loop,
	 * so 8 here means the middle key of the left column.
	 */
	static int[] solution = { 8, 4, 1, 7, 3, 5, 6, 2, 9 };

	private ArrayList<KeyButton> keys = new ArrayList<KeyButton>();
	private KeypadCheckButton checkButton = null;

	public Point origin;
	public Point boardSize;
	
	/**
	 * Size of one grid cell, a third of boardSize each way; kept as float so key positions are
	 * truncated only when each Point is built.
	 */
	float cellWidth, cellHeight;

	public class KeyButton extends PuzzlePiece {
		public Bitmap pressedBitmap = null;
		public boolean pressed = false;
		KeypadScene scene;
		KeyButton(KeypadScene scene) {
			this.scene = scene;
		}
		
		@Override
		public void recycleBitmap() {
			super.recycleBitmap();
			if (pressedBitmap != null) {
				pressedBitmap.recycle();
				pressedBitmap = null;
			}
		}
		
		@Override
		public void onReleased( int x, int y) {
			super.onReleased(x, y);
			scene.pressKey(this);
		}
	}
	
	public class KeypadCheckButton extends PuzzlePiece {
		/**
		 * Set after construction; while it is null, releasing the button does nothing.
		 */
		KeypadScene scene = null;

		@Override
		public void onReleased(int x, int y) {
			if (scene != null) {
				scene.checkSolution();
			}
		}
	}

	/**
	 * Returns the first key in list order whose contains accepts the point, or null when no key
	 * does.
	 */
	private KeyButton buttonAt(int x, int y) {
		// 駒を１つずつ訊いていく
		for (int i = 0; i < keys.size(); ++i) {
			KeyButton piece = keys.get(i);
			if (piece.contains(x, y)) {
				return piece;
			}
		}

		// 見つからなかったのでnullを返す
		return null;
	}

	/**
	 * Number of key presses since the last reset, and whether every one of them matched solution;
	 * only pressKey and reset change these.
	 */
	int step = 0;
	boolean correctSoFar = true;

	public KeypadScene(PuzzleActivity activity) {
		super(activity);

		Point imageOrigin = activity.getImageOrigin();
		
		origin = new Point(imageOrigin.x + toPx(57),
				imageOrigin.y + toPx(68));

		boardSize = new Point(toPx(560), toPx(540));
		
		cellWidth = boardSize.x / 3F;
		cellHeight = boardSize.y / 3F;

		// 確認ボタン
		{
			checkButton = new KeypadCheckButton();
			checkButton.position = new Point(imageOrigin.x + toPx(327),
					imageOrigin.y + toPx(615));
			checkButton.pivot = new Point(toPx(247), toPx(86));
			checkButton.bitmap = loadImage("radiobtn.png",
					checkButton.pivot.x, checkButton.pivot.y);
			checkButton.scene = this;

		}

		int buttonId = 1;

		// Columns run right to left and rows top to bottom, so ids go down each column starting at
		// the right: id 1 is column 2 row 0, id 4 is column 1 row 0, id 9 is column 0 row 2.
		for (int x = 2; x >= 0; --x) {
			for (int y = 0; y < 3; ++y) {
				KeyButton piece = new KeyButton(this);
				piece.group = buttonId;
				piece.position = new Point(
						(int) (origin.x + cellWidth * x),
						(int) (origin.y + cellHeight * y));
				// The pivot is one cell minus a fixed margin, and it is also what loadImage
				// receives for both key images.
				piece.pivot = new Point((int) cellWidth - toPx(49),
						(int) cellHeight - toPx(34));
				piece.bitmap = loadImage("keybtn.png", piece.pivot.x, piece.pivot.y);
				piece.pressedBitmap = loadImage("keybtnon.png", piece.pivot.x, piece.pivot.y);
				keys.add(piece);
				buttonId++;
			}
		}
	}

	@Override
	public void detach() {
		// Bitmapの解放を行う
		super.detach();
		if (checkButton != null) {
			checkButton.recycleBitmap();
		}
		for (int i = 0; i < keys.size(); ++i) {
			PuzzlePiece piece = keys.get(i);
			piece.recycleBitmap();
		}
	}

	@Override
	public void pressPointer(int pid, int x, int y) {
		super.pressPointer(pid, x, y);
		KeyButton piece = buttonAt(x, y);
		if (piece != null) {
			startDrag(piece, pid, x, y);
		}
		// Tested separately from the keys, so a touch inside both a key and the check button
		// starts a drag on each.
		if (checkButton != null) {
			if (checkButton.contains(x, y)) {
				startDrag(checkButton, pid, x, y);
			}
		}
	}

	/**
	 * Clears the lit state of every key along with the press count, then requests a redraw through
	 * postInvalidate.
	 */
	public void reset() {
		for (int i = 0; i < keys.size(); ++i) {
			KeyButton key = keys.get(i);
			if (key != null) {
				key.pressed = false;
			}
		}
		step = 0;
		correctSoFar = true;
		postInvalidate();
	}
	
	public void checkSolution() {
		// The stage clears only after exactly nine presses that all matched; fewer presses, extra
		// presses or any miss shows the error toast and starts over.
		if ((step == 9) && correctSoFar) {
			// クリアです。
			activity.onStageClear();
		} else {
			activity.showErrorToast();
			reset();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// OKボタン
		if (checkButton != null) {
			Matrix mtx = new Matrix();
			mtx.postTranslate(checkButton.position.x, checkButton.position.y);
			canvas.drawBitmap(checkButton.bitmap, mtx, null);
		}

		// 駒を順に描画
		for (int i = 0; i < keys.size(); ++i) {
			KeyButton piece = keys.get(i);
			// 駒に保持されているスプライトを描画
			Bitmap bitmap;
			if (piece.pressed) {
				// 押されている場合
				bitmap = piece.pressedBitmap;
			} else {
				// 通常時
				bitmap = piece.bitmap;
			}

			drawBitmap(canvas, bitmap, piece.position.x,
					piece.position.y);
		}
	}
	
	// キー押された
	void pressKey(KeyButton key) {
		GameManager.getInstance().playSe(activity, 8);

		// A key stays lit until reset, even if it is pressed again.
		key.pressed = true;

		// The step bound keeps a tenth or later press from indexing past solution; such presses
		// only mark the attempt wrong.
		if( (step >= 9) || (solution[step] != key.group) ) {
			correctSoFar = false;
		}
		step++;
		
		postInvalidate();
	}

}
