/*
 * Provides a base touch view for dragging puzzle pieces with several fingers, each finger tracked
 * by its pointer id, called a slot. onTouch sends each pointer to pressPointer, movePointer,
 * releasePointer or cancelPointer. Subclasses override pressPointer, call super first so that
 * draggedPieces exists, and then call startDrag, which links a piece to its slot. Moves and lifts
 * reach only the pieces holding that slot. The view also converts sizes by the activity's display
 * scale and loads scaled bitmaps from assets.
 */
package app.puzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

/**
 * ジグソーパズルなどの機能を提供する。
 */
public class PuzzleView extends View implements View.OnTouchListener {

	public PuzzleActivity activity;
	public float scale = 1;

	/**
	 * 拡大縮小を考慮して、float型のdpを、int型のpxに変換する.
	 */
	public int toPx(float dp) {
		// The fraction is cut off, not rounded: with scale 2, a value of 12.7 gives 25.
		return (int) (dp * scale);
	}

	/**
	 * ドラッグされているピース.
	 */
	public ArrayList<PuzzlePiece> draggedPieces;

	/**
	 * ドラッグ操作開始.
	 */
	public void startDrag(PuzzlePiece piece, int slot, int x, int y) {
		// After this, movePointer and releasePointer send this pointer's events to the piece until
		// the slot is cleared.
		piece.slot = slot;
		draggedPieces.add(piece);
		piece.onPressed(x, y);
	}

	/**
	 * キャンバスにビットマップを描画する.
	 */
	public void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y) {
		canvas.drawBitmap(bitmap, x, y, null);
	}

	/**
	 * デザイン座標を拡大縮小反映する.
	 * 
	 * @param x
	 * @return
	 */
	public int fromDesign(float x) {
		// Divides by 0.41666666, which multiplies by about 2.4, and then applies scale. With scale
		// 1, fromDesign(100) gives 240.
		return (int) (x / 0.41666666F * scale);
	}

	public boolean locked = false;

	/**
	 * ひとつのイメージファイルを読み込む.
	 *
	 * @param path
	 * @param width
	 * @param height
	 * @return
	 */
	public Bitmap loadImage(String path, int width, int height) {
		Bitmap bitmap = null;
		// Reads from the assets under gamedata/image/puzzle/ using the activity's decodeOptions.
		// An OutOfMemoryError returns null to the caller.
		try (InputStream inputStream = activity.getAssets().open("gamedata/image/puzzle/" + path)) {
			bitmap = BitmapFactory.decodeStream(inputStream, null /* Rect pad */, activity.decodeOptions);
		} catch (OutOfMemoryError e) {
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When the decoded size is not the requested size, the image is resampled with filtering
		// and the first bitmap is recycled, so the caller owns only the returned bitmap.
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			Bitmap resize = Bitmap.createScaledBitmap(bitmap, width, height,
					true/* filter */);
			bitmap.recycle();
			bitmap = resize;
		}
		return bitmap;
	}

	public PuzzleView(PuzzleActivity activity) {
		super(activity);
		this.activity = activity;
		this.activity.boardView = this;
		// Set here, in the base constructor, so a subclass constructor already sees the display
		// scale when it calls toPx or fromDesign.
		this.scale = activity.displayScale;
		super.setOnTouchListener(this);
	}

	/**
	 *【終了】リスナーの解除
	 */
	public void detach() {
		super.setOnTouchListener(null);
	}

	/**
	 * ドラッグ操作中断.
	 */
	public void cancelPointer(int slot) {
		for (int i = 0; i < draggedPieces.size(); i++) {
			PuzzlePiece puzzlePiece = draggedPieces.get(i);
			if (puzzlePiece.slot == slot) {
				// The slot is cleared and the piece unlinked before onSettled runs, so the
				// callback sees a piece that is no longer being dragged.
				puzzlePiece.slot = -1;
				draggedPieces.remove(i);
				puzzlePiece.onSettled();
			}
		}
	}

	/**
	 * 指が画面に触れる.
	 */
	public void pressPointer(int slot, int x, int y) {
		if (draggedPieces == null) {
			draggedPieces = new ArrayList<PuzzlePiece>();
		}
	}

	/**
	 * 指を移動する.
	 */
	public void movePointer(int slot, int x, int y) {
		// This relies on draggedPieces existing, which pressPointer sets up on the first press.
		for (int i = 0; i < draggedPieces.size(); i++) {
			PuzzlePiece puzzlePiece = draggedPieces.get(i);
			if (puzzlePiece.slot != slot)
				continue;
			puzzlePiece.hasDragged(x, y);
		}
	}

	/**
	 * 指を離す.
	 */
	public void releasePointer(int slot, int x, int y) {
		for (int i = 0; i < draggedPieces.size(); i++) {
			PuzzlePiece puzzlePiece = draggedPieces.get(i);
			if (puzzlePiece.slot != slot)
				continue;
			// The piece is unlinked before onReleased, so its release handling sees it as no
			// longer dragged.
			puzzlePiece.slot = -1;
			draggedPieces.remove(i);
			puzzlePiece.onReleased(x, y);
		}
	}

	/**
	 * ピースを定位置に移動する.
	 */
	public void finishPiece(PuzzlePiece piece, int polltime) {
		// Marks the piece as moving and asks the activity to poll at the given time, which drives
		// the move outside this class.
		piece.moving = true;
		activity.startPolling(polltime);
	}

	/**
	 * タッチイベントを奪う.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		for (int i = 0, count = event.getPointerCount(); i < count; i++) {
			int id = event.getPointerId(i), x = (int) event.getX(i), y = (int) event.getY(i);
			// A press or a lift is for the pointer at the action index alone; a move or a cancel is
			// applied to every pointer in the event, each under its own id.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_CANCEL && i != event.getActionIndex())
				continue;
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// タッチ座標を記録する.
					pressPointer(id, x, y);
					break;
				/*
				 * タッチを維持して移動する.
				 */
				case MotionEvent.ACTION_MOVE:
					movePointer(id, x, y);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					// 指を離す.
					releasePointer(id, x, y);
					break;
				case MotionEvent.ACTION_CANCEL:
					cancelPointer(id);
					break;
			}
		}
		// Returns true on every event, so this view consumes all touches it receives.
		return true;
	}

	/**
	 * スクロール可能か.
	 */
	public boolean canScroll() {
		return false;
	}

}
