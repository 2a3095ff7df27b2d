/*
 * Runs a phone-dial puzzle. The constructor lays out a 4x3 grid of twelve dial buttons plus a
 * confirm button, and a touch starts a drag on the button under the pointer. Releasing a dial
 * button calls onDialPressed, which compares its group id with the next digit of the sequence
 * chosen by the activity's stage and updates step and correctSoFar. Releasing the confirm button
 * calls checkSolution, which either clears the stage or shows an error and resets the count.
 */
package app.puzzle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;
import jp.fentara.oneweekgame002.puzzle.TelephoneActivity;

public class PhoneDialScene extends PuzzleView {
	/**
	 * Expected sequences of button group ids for stage 0 and stage 1. Ids are numbered row by row,
	 * so 2 is the top-middle button.
	 */
	static int[] solutionA = { 2, 8, 5, 4, 9 };
	static int[] solutionB = { 7, 2, 8, 4, 4 };

	private DialCheckButton confirmButton = null;
	private ArrayList<DialButton> dialButtons = new ArrayList<DialButton>();

	public Point origin;
	public Point boardSize;

	float cellWidth, cellHeight; // セルの幅と高さ

	public class DialCheckButton extends PuzzlePiece {
		/**
		 * Set after construction; while it is null, releasing the confirm button does nothing.
		 */
		PhoneDialScene scene = null;

		@Override
		public void onReleased(int x, int y) {
			if (scene != null) {
				scene.checkSolution();
			}
		}
	}

	/**
	 * Returns the first dial button in list order that contains the point, or null.
	 */
	private DialButton buttonAt(int x, int y) {
		// 駒を１つずつ訊いていく
		for (int i = 0; i < dialButtons.size(); ++i) {
			DialButton piece = dialButtons.get(i);
			if (piece.contains(x, y)) {
				return piece;
			}
		}

		// 見つからなかったのでnullを返す
		return null;
	}

	public class DialButton extends PuzzlePiece {
		PhoneDialScene scene;

		DialButton( PhoneDialScene scene) {
			this.scene = scene;
		}
		
		@Override
		public void onReleased(int x, int y) {
			super.onReleased(x, y);
			scene.onDialPressed(this);
		}
	}

	/**
	 * Presses since the last reset, and whether all of them matched; reset restores both.
	 */
	int step = 0;
	boolean correctSoFar = true;

	public PhoneDialScene(PuzzleActivity activity) {
		super(activity);

		Point imageOrigin = activity.getImageOrigin();
		origin = new Point(imageOrigin.x + toPx(99),
				imageOrigin.y + toPx(75));
		boardSize = new Point(toPx(587), toPx(683));
		cellWidth = boardSize.x / 3F;
		// A quarter of the board height, because the grid has four rows.
		cellHeight = boardSize.y / 4F;

		// 確認ボタン
		{
			confirmButton = new DialCheckButton();
			confirmButton.position = new Point(imageOrigin.x + toPx(264),
					imageOrigin.y + toPx(779));
			confirmButton.pivot = new Point(toPx(249), toPx(92));
			confirmButton.bitmap = loadImage("phonebtn13.png",
					confirmButton.pivot.x, confirmButton.pivot.y);
			confirmButton.scene = this;
		}

		int buttonId = 1;

		// Numbering is row-major: id 1 is top-left, id 3 is top-right, and ids 10 to 12 form the
		// fourth row.
		for (int y = 0; y < 4; ++y) {
			for (int x = 0; x < 3; ++x) {
				DialButton piece = new DialButton(this);
				piece.group = buttonId;
				piece.position = new Point(
						(int) (origin.x + cellWidth * x),
						(int) (origin.y + cellHeight * y));
				piece.pivot = new Point((int) cellWidth - toPx(16),
						(int) cellHeight - toPx(16));
				// Each button loads its own image, named from its id padded to two digits; id 7
				// gives phonebtn07.png. The confirm button uses the next number, 13.
				piece.bitmap = loadImage(String.format("phonebtn%02d.png", buttonId), piece.pivot.x, piece.pivot.y);
				dialButtons.add(piece);
				buttonId++;
			}
		}
	}


	@Override
	public void detach() {
		// Bitmapの解放を行う
		super.detach();
		if (confirmButton != null) {
			confirmButton.recycleBitmap();
		}
		for (int i = 0; i < dialButtons.size(); ++i) {
			PuzzlePiece piece = dialButtons.get(i);
			piece.recycleBitmap();
		}
	}

	@Override
	public void pressPointer(int pid, int x, int y) {
		super.pressPointer(pid, x, y);
		DialButton piece = buttonAt(x, y);
		if (piece != null) {
			startDrag(piece, pid, x, y);
		}
		if (confirmButton != null) {
			if (confirmButton.contains(x, y)) {
				startDrag(confirmButton, pid, x, y);
			}
		}
	}

	/**
	 * Only the press count and result are cleared; dial buttons have no lit state to undo.
	 */
	public void reset() {
		step = 0;
		correctSoFar = true;
		postInvalidate();
	}
	
	public void checkSolution() {
		// Clears only after exactly five presses that all matched the stage's sequence; any other
		// count or any miss shows the error toast and restarts.
		if ((step == 5) && correctSoFar) {
			// クリアです。
			activity.onStageClear();
		} else {
			activity.showErrorToast();
			reset();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (confirmButton != null) {
			Matrix mtx = new Matrix();
			mtx.postTranslate(confirmButton.position.x, confirmButton.position.y);
			canvas.drawBitmap(confirmButton.bitmap, mtx, null);
		}
		// 駒を順に描画
		for (int i = 0; i < dialButtons.size(); ++i) {
			PuzzlePiece piece = dialButtons.get(i);
			// 駒に保持されているスプライトを描画
			drawBitmap(canvas, piece.bitmap, piece.position.x,
					piece.position.y);
		}
	}
	
	void onDialPressed(DialButton button) {
		GameManager.getInstance().playSe(activity, 8);

		// Presses past the fifth cannot match, so they mark the attempt wrong without indexing
		// past the arrays.
		if (step < 5) {
			
			// The cast needs the scene to be hosted by a TelephoneActivity; stage 0 is checked
			// against solutionA and stage 1 against solutionB.
			if ( ((TelephoneActivity)activity).stage == 0 ) {
				if (solutionA[step] == button.group) {
					// OK
				} else {
					correctSoFar = false;
				}
			} else if ( ((TelephoneActivity)activity).stage == 1 ) {
				if (solutionB[step] == button.group) {
					// OK
				} else {
					correctSoFar = false;
				}
			}
			
		} else {
			correctSoFar = false;
		}

		// step advances on every press, so the count seen by checkSolution includes wrong presses.
		++step;
		postInvalidate();
	}
}
