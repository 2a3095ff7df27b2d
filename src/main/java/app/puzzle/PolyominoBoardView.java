/*
 * Runs a sliding-block puzzle on a 9-column by 6-row grid, where each piece is a bitmap that can
 * be dragged with its cells described by rows of '#' characters. The constructor builds one piece
 * set per stage, and each stage's '#' cells add up to 54, the size of the board. A press picks the
 * top visible piece and raises it, and a move shifts it. On release, snapPiece snaps the piece to
 * the grid and checks it against the other pieces' cells, which rebuildRows builds again from
 * pieces and pieceShapes. A fully covered board calls the activity's stage-clear handler.
 */
package app.puzzle;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PolyominoActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

/**
 * ポリオミノ型パズルの盤面
 */
public class PolyominoBoardView extends PuzzleView {

	// 内部ピース
	public class DraggablePiece extends PuzzlePiece {

		public PolyominoBoardView board;
		public Point touchPoint = null;// タッチ開始
		public Point startPoint = null;// 左上端初期位置
		public int gridCol = -1, gridRow = -1;

		/**
		 * 指定座標のピースをつかむことができるか.
		 */
		@Override
		public boolean contains(int x, int y) {
			// The base test covers the rectangle, and the pixel test below reads the bitmap
			// relative to position, so it is only reached for points already inside that
			// rectangle.
			boolean result = super.contains(x, y);
			if (result == false) {
				return false;
			}
			// ピースの透過で大まかに判定
			// Transparent pixels cannot grab the piece, so pieces whose boxes overlap are picked
			// by their visible part. This is reached only when super.contains accepts the point.
			if (bitmap.getPixel(x - position.x, y - position.y) != 0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * タッチを開始する.
		 */
		@Override
		public void onPressed(int x, int y) {
			super.onPressed(x, y);
			// The press point is stored so that each later drag can move the piece by the finger's
			// change since the last event.
			this.startPoint = new Point(position.x, position.y);
			this.touchPoint = new Point(x, y);
		}

		/**
		 * タッチ位置に追従する.
		 */
		@Override
		public boolean hasDragged(int x, int y) {
			boolean result = super.hasDragged(x, y);
			if (result == false)
				return false;
			// Adds the change since the last event, then moves touchPoint to the current point, so
			// the piece keeps its offset from the finger. For example, touches at 100 then 130
			// move it by 30.
			position.x += x - touchPoint.x;
			position.y += y - touchPoint.y;
			PolyominoBoardView.this.invalidate();
			touchPoint.x = x;
			touchPoint.y = y;
			return true;
		}

		/**
		 * 指が離れる
		 */
		@Override
		public void onReleased(int x, int y) {
			super.onReleased(x, y);
			// A refused drop takes the piece off the grid.
			if (!board.snapPiece(this)) {
				gridCol = -1;
				gridRow = -1;
			}
		}
	}

	/**
	 * Index i of pieces and index i of pieceShapes describe the same piece, and findPieceAt
	 * reorders both together. The list order is also the drawing order.
	 */
	private ArrayList<DraggablePiece> pieces = new ArrayList<DraggablePiece>();
	private ArrayList<ArrayList<String>> pieceShapes = new ArrayList<ArrayList<String>>();

	/**
	 * origin is the board's top-left in view pixels and boardSize is its pixel size. cellWidth and
	 * cellHeight split it into 9 by 6 cells, so stage 0 at scale 1 has cells of about 59.8 by 60.
	 */
	public Point origin, boardSize;// 盤面の座標
	float cellWidth, cellHeight;// ピース補正の分割サイズ

	private ArrayList<String> rows;// ピースを配置

	public PolyominoBoardView(PolyominoActivity activity) {
		super(activity);
		Point offset = activity.getImageOrigin();
		ArrayList<String> shape;
		if (activity.stage == 0) {
			// 盤面設定
			origin = new Point(offset.x + toPx(12), offset.y + toPx(12));
			boardSize = new Point(toPx(538), toPx(360));
			cellWidth = boardSize.x / 9f;
			cellHeight = boardSize.y / 6f;
			// ピース設定
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 1;
				draggable.position = new Point(fromDesign(137), fromDesign(320));
				// pivot is the piece's pixel size: its bounding box in cells times the cell size.
				// This box matches the 7-by-3 shape below, and loadImage scales the image to that
				// size.
				draggable.pivot = new Point((int) (cellWidth * 7), (int) (cellHeight * 3));
				draggable.bitmap = loadImage("polyomino_piece7.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				// In a shape, '#' marks a filled cell and a space marks an empty one. A row may be
				// shorter than the widest row, and its missing right-hand cells count as empty.
				shape.add("#######");
				shape.add("#######");
				shape.add("     ##");
				pieceShapes.add(shape);
			}
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 2;
				draggable.position = new Point(fromDesign(20), fromDesign(200));
				draggable.pivot = new Point((int) (cellWidth * 4), (int) (cellHeight * 4));
				draggable.bitmap = loadImage("polyomino_piece8.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				shape.add("  ##");
				shape.add("  ##");
				shape.add("  ##");
				shape.add("####");
				pieceShapes.add(shape);
			}
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 3;
				draggable.position = new Point(fromDesign(20), fromDesign(308));
				draggable.pivot = new Point((int) (cellWidth * 4), (int) (cellHeight * 4));
				draggable.bitmap = loadImage("polyomino_piece9.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				shape.add("####");
				shape.add("##");
				shape.add("##");
				shape.add("##");
				pieceShapes.add(shape);
			}
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 4;
				draggable.position = new Point(fromDesign(30), fromDesign(193));
				draggable.pivot = new Point((int) (cellWidth * 1), (int) (cellHeight * 2));
				draggable.bitmap = loadImage("polyomino_piece10.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				shape.add("#");
				shape.add("#");
				pieceShapes.add(shape);
			}
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 5;
				draggable.position = new Point(fromDesign(137), fromDesign(212));
				draggable.pivot = new Point((int) (cellWidth * 7), (int) (cellHeight * 3));
				draggable.bitmap = loadImage("polyomino_piece11.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				shape.add("##");
				shape.add("#######");
				shape.add("#######");
				pieceShapes.add(shape);
			}
		} else if (activity.stage == 1) {
			// 盤面設定
			origin = new Point(offset.x + toPx(129), offset.y + toPx(47));
			boardSize = new Point(toPx(513), toPx(345));
			cellWidth = boardSize.x / 9f;
			cellHeight = boardSize.y / 6f;
			// ピース設定
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 1;
				draggable.position = new Point(fromDesign(88), fromDesign(232));
				draggable.pivot = new Point((int) (cellWidth * 4), (int) (cellHeight * 3));
				draggable.bitmap = loadImage("polyomino_piece1.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				shape.add("####");
				shape.add("####");
				shape.add("  ##");
				pieceShapes.add(shape);
			}
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 2;
				draggable.position = new Point(fromDesign(13), fromDesign(321));
				draggable.pivot = new Point((int) (cellWidth * 5), (int) (cellHeight * 3));
				draggable.bitmap = loadImage("polyomino_piece2.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				shape.add("#####");
				shape.add("##  ");
				shape.add("##  ");
				pieceShapes.add(shape);
			}
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 3;
				draggable.position = new Point(fromDesign(211), fromDesign(187));
				draggable.pivot = new Point((int) (cellWidth * 4), (int) (cellHeight * 3));
				draggable.bitmap = loadImage("polyomino_piece3.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				shape.add(" ###");
				shape.add(" ###");
				shape.add("####");
				pieceShapes.add(shape);
			}
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 4;
				draggable.position = new Point(fromDesign(30), fromDesign(203));
				draggable.pivot = new Point((int) (cellWidth * 2), (int) (cellHeight * 3));
				draggable.bitmap = loadImage("polyomino_piece4.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				shape.add("##");
				shape.add("# ");
				shape.add("# ");
				pieceShapes.add(shape);
			}
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 5;
				draggable.position = new Point(fromDesign(236), fromDesign(270));
				draggable.pivot = new Point((int) (cellWidth * 3), (int) (cellHeight * 3));
				draggable.bitmap = loadImage("polyomino_piece5.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				shape.add(" ##");
				shape.add(" ##");
				shape.add("###");
				pieceShapes.add(shape);
			}
			{
				DraggablePiece draggable = new DraggablePiece();
				draggable.group = 6;
				draggable.position = new Point(fromDesign(152), fromDesign(329));
				draggable.pivot = new Point((int) (cellWidth * 6), (int) (cellHeight * 3));
				draggable.bitmap = loadImage("polyomino_piece6.png", draggable.pivot.x, draggable.pivot.y);
				draggable.board = this;
				pieces.add(draggable);
				shape = new ArrayList<String>();
				shape.add("##   ");
				shape.add("######");
				shape.add("######");
				pieceShapes.add(shape);
			}
		}

	}

	/**
	 * 指定座標にピースがあるか。見つかったピースは最前面に移す。
	 * 
	 * @param x
	 * @param y
	 */
	private DraggablePiece findPieceAt(int x, int y) {
		// pieces order is also the draw order, so the search runs from the top piece down, and
		// moving the found piece to the end draws it on top.
		for (int i = pieces.size() - 1; i >= 0; i--) {
			DraggablePiece draggable = pieces.get(i);
			if (draggable.contains(x, y) == true) {
				pieces.remove(i);
				pieces.add(draggable);
				// pieceShapes is paired with pieces by index, so a shape must move to the end
				// exactly when its piece does. rebuildRows and canPlace read both lists at the
				// same index.
				ArrayList<String> list = pieceShapes.get(i);
				pieceShapes.remove(i);
				pieceShapes.add(list);
				return draggable;
			}
		}
		// Returns null when no visible pixel of any piece lies under the point.
		return null;
	}

	/**
	 * このVIewを中止する.
	 */
	@Override
	public void detach() {
		super.detach();
		// メモリ解放
		for (int i = 0; i < pieces.size(); i++) {
			// Each piece's bitmap is recycled, so the view must not be drawn again after detach.
			DraggablePiece draggable = pieces.get(i);
			draggable.recycleBitmap();
		}

	}

	/**
	 * 指が画面に触れる.
	 */
	@Override
	public void pressPointer(int slot, int x, int y) {
		// super must run first because it creates draggedPieces, which startDrag adds to.
		super.pressPointer(slot, x, y);
		DraggablePiece draggable = findPieceAt(x, y);
		if (draggable != null) {
			GameManager.getInstance().playSe(activity, 10);
			startDrag(draggable, slot, x, y);
		}
	}

	/**
	 * 盤面がすべて埋まっているか.
	 */
	boolean isComplete() {
		// -1 matches no group, so every placed piece is drawn into rows. All 54 cells must be '#'
		// for the board to count as complete.
		rebuildRows(-1);
		for (int i = 0; i < rows.size(); i++) {
			String row = rows.get(i);
			for (int col = 0; col < 9; col++) {
				char cell = row.charAt(col);
				if (cell != '#') {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Rebuilds rows as six 9-character strings, with '#' for cells covered by placed pieces and
	 * '-' elsewhere. Pieces of group notGroup are skipped, and so are pieces not on the grid.
	 * Spaces in a shape come out as '-', because only '#' is merged in.
	 */
	void rebuildRows(int notGroup) {
		// 各ピースの穴やマスを確認する
		rows = new ArrayList<String>();
		for (int i = 0; i < 6; i++) {
			rows.add("---------");
		}
		for (int i = 0; i < pieces.size(); i++) {
			DraggablePiece draggable = pieces.get(i);
			if (draggable.group == notGroup) {
				continue;
			}
			if (draggable.gridCol == -1 || draggable.gridRow == -1) {
				continue;
			}

			ArrayList<String> shape = pieceShapes.get(i);
			for (int row = 0; row < shape.size(); row++) {
				String piece_line = shape.get(row);
				// 左側を埋める
				String e = new String();
				// Adds gridCol dashes on the left and pads the right to 9 characters. For example,
				// "##" at gridCol 3 becomes "---##----".
				for (int col = 0; col < draggable.gridCol; col++) {
					e += "-";
				}
				piece_line = e + piece_line;
				for (int col = piece_line.length(); col < 9; col++) {
					piece_line += "-";
				}
				// 既存のマスに加える
				String row_line = rows.get(draggable.gridRow + row);
				// 文字列をピースと合成する
				e = new String();
				for (int col = 0; col < 9; col++) {
					char a = piece_line.charAt(col);
					char b = row_line.charAt(col);
					if (a == '#' || b == '#') {
						e += '#';
					} else {
						e += '-';
					}
				}
				rows.set(draggable.gridRow + row, e);
			}
		}
	}

	/**
	 * 指定グループのピースの番号を返す.
	 */
	int indexOfGroup(int group) {
		// Pieces are found by group rather than by a stored index, because findPieceAt changes
		// each piece's position in the list.
		for (int i = 0; i < pieces.size(); i++) {
			DraggablePiece draggable = pieces.get(i);
			if (draggable.group == group) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 盤面をリフレッシュするごとに
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Later entries are drawn over earlier ones, so the piece last picked by findPieceAt shows
		// on top.
		for (int i = 0; i < pieces.size(); i++) {
			DraggablePiece draggable = pieces.get(i);
			drawBitmap(canvas, draggable.bitmap, draggable.position.x, draggable.position.y);
		}
	}

	/**
	 * ピースを指定の格子位置に置けるか.
	 * 
	 * @return 配置許可
	 */
	boolean canPlace(DraggablePiece draggable, int ox, int oy) {
		// 追加可能かチェックする
		if (ox < 9 && oy < 6) {
		} else {
			return false;// 範囲外
		}
		// The piece's own group is left out of rows, so its earlier placement does not collide
		// with itself when it is moved.
		rebuildRows(draggable.group);
		// Assumes the piece's group is present in pieces.
		ArrayList<String> shape = pieceShapes.get(indexOfGroup(draggable.group));
		// For example, a 3-row shape at oy 4 needs rows 4 to 6, and 3 + 4 = 7 exceeds 6.
		if (shape.size() + oy > 6) {
			return false;// 下に行き過ぎ
		}
		for (int row = 0; row < shape.size(); row++) {
			String piece_line = shape.get(row);
			// 左側を埋める
			String e = new String();
			for (int col = 0; col < ox; col++) {
				e += "-";
			}
			piece_line = e + piece_line;
			// For example, "#######" at ox 3 pads to length 10, which is wider than the 9 columns.
			if (piece_line.length() > 9) {
				return false;// 右に行き過ぎ
			}
			// 既存のマス
			String row_line = rows.get(oy + row);
			// ピースと既存のマスを比較する
			for (int col = 0; col < 9 && col < piece_line.length(); col++) {
				char a = piece_line.charAt(col);
				char b = row_line.charAt(col);
				// ぶつかったか
				if (a == '#' && b == '#') {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * ピースを盤面に追加する.
	 */
	boolean snapPiece(DraggablePiece draggable) {
		// 盤面と重なっていなければ盤面から外す
		if (draggable.position.x > origin.x + boardSize.x ||
				draggable.position.y > origin.y + boardSize.y ||
				draggable.position.x + draggable.pivot.x < origin.x ||
				draggable.position.y + draggable.pivot.y < origin.y) {
			draggable.gridCol = -1;
			draggable.gridRow = -1;
			return true;// 盤面外
		}
		// 盤面内に収まっていることが条件
		if (draggable.position.x < origin.x - cellWidth / 2 ||
				draggable.position.y < origin.y - cellHeight / 2 ||
				draggable.position.x + draggable.pivot.x >= origin.x + boardSize.x + cellWidth / 2 ||
				draggable.position.y + draggable.pivot.y >= origin.y + boardSize.y + cellHeight / 2) {
			return false;// はみ出している
		}
		// 座標を格子の区切りに合わせる(見つからなければ範囲外の値のまま)
		int ox = 9, oy = 6;
		// Each grid line owns the range from half a cell before it to half a cell after it. For
		// example, with cells about 59.8 wide, a left edge 20 pixels left of origin.x snaps to
		// column 0, and the position is moved onto that line.
		for (int i = 0; i < 9; i++) {// 盤面横
			int position = (int) (i * cellWidth + origin.x);
			if (draggable.position.x > position - cellWidth / 2 && draggable.position.x <= position + cellWidth / 2) {
				draggable.position.x = position;
				ox = i;
				break;
			}
		}
		for (int i = 0; i < 6; i++) {// 盤面縦
			int position = (int) (i * cellHeight + origin.y);
			if (draggable.position.y > position - cellHeight / 2 && draggable.position.y <= position + cellHeight / 2) {
				draggable.position.y = position;
				oy = i;
				break;
			}
		}
		// Only an accepted cell is stored in gridCol and gridRow. A refused drop keeps the snapped
		// position but leaves the grid cell to onReleased.
		if (canPlace(draggable, ox, oy) == true) {
			draggable.gridCol = ox;
			draggable.gridRow = oy;
		} else {
			return false;
		}
		// The redraw and sound come before the completion check, which rebuilds rows with this
		// piece's new cell included.
		postInvalidate();
		GameManager.getInstance().playSe(activity, 13);
		if (isComplete() == true) {
			activity.onStageClear();
		}
		return true;
	}
}
