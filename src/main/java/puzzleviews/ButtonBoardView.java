package puzzleviews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import java.util.ArrayList;

import app.puzzle.PuzzleView;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

/**
 * 浄水場の鍵ボタン盤のビュー
 * 盤には1から12のボタンが4列3段に並び、押したボタンは点いたままになる。時刻表の発車時刻
 * （2時、5時、7時、11時）のボタンだけが点けばクリア。4つ以上点いて違っていればエラー。
 * リセットで全部消える。
 */
public class ButtonBoardView extends PuzzleView {

	/**
	 * group is the number printed under the button on the board.
	 */
	public class KeyButton extends PuzzlePiece {
		public Bitmap litBitmap = null;
		public boolean lit = false;

		@Override
		public void recycleBitmap() {
			super.recycleBitmap();
			if (litBitmap != null) {
				litBitmap.recycle();
				litBitmap = null;
			}
		}

		@Override
		public void onReleased(int x, int y) {
			super.onReleased(x, y);
			press(this);
		}
	}

	/**
	 * 時刻表の発車時刻
	 */
	static int answer[] = new int[]{2, 5, 7, 11};

	private ArrayList<KeyButton> buttons = new ArrayList<KeyButton>();

	/**
	 * Buttons are 115x115, 125 apart, the first one 35 right and 95 down from the board's corner,
	 * numbered 1 to 12 left to right, top to bottom.
	 */
	public ButtonBoardView(PuzzleActivity activity) {
		super(activity);
		Point imageOrigin = activity.getImageOrigin();
		for (int i = 0; i < 12; i++) {
			KeyButton b = new KeyButton();
			b.group = i + 1;
			b.position = new Point(imageOrigin.x + toPx(35 + 125 * (i % 4)), imageOrigin.y + toPx(95 + 125 * (i / 4)));
			b.pivot = new Point(toPx(115), toPx(115));
			b.bitmap = loadImage("keybtn_off.png", b.pivot.x, b.pivot.y);
			b.litBitmap = loadImage("keybtn_on.png", b.pivot.x, b.pivot.y);
			buttons.add(b);
		}
	}

	@Override
	public void detach() {
		super.detach();
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).recycleBitmap();
		}
	}

	@Override
	public void pressPointer(int slot, int x, int y) {
		super.pressPointer(slot, x, y);
		for (int i = 0; i < buttons.size(); i++) {
			KeyButton b = buttons.get(i);
			if (b.contains(x, y)) {
				startDrag(b, slot, x, y);
				return;
			}
		}
	}

	/**
	 * A lit button stays lit. From the fourth lit button on, only the answer's four clear; anything
	 * else is an error until the board is reset.
	 */
	void press(KeyButton b) {
		if (b.lit) {
			return;
		}
		b.lit = true;
		GameManager.getInstance().playSe(activity, 8);
		postInvalidate();

		int count = 0;
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i).lit) {
				count++;
			}
		}
		if (count < answer.length) {
			return;
		}
		for (int i = 0; i < answer.length; i++) {
			if (count > answer.length || !buttons.get(answer[i] - 1).lit) {
				activity.showErrorToast();
				return;
			}
		}
		activity.onStageClear();
	}

	public void reset() {
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).lit = false;
		}
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < buttons.size(); i++) {
			KeyButton b = buttons.get(i);
			drawBitmap(canvas, b.lit ? b.litBitmap : b.bitmap, b.position.x, b.position.y);
		}
	}
}
