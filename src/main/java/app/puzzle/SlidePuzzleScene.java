/*
 * Runs a sliding-block puzzle on a board of 4 columns and 7 rows, where each piece is a bitmap
 * plus a text shape of '#' cells kept at the same index in pieceShapes. Touching a piece computes
 * how far it may slide along its row and column with findDragBounds. That method asks canMove
 * about each candidate cell, and canMove rebuilds the occupancy grid from every other piece
 * through computeOccupancy. Dragging moves the piece along one axis within those bounds. Releasing
 * snaps it to the nearest cell, updates its grid column and row, and clears the stage when piece 6
 * reaches column 2, row 5.
 */
package app.puzzle;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;
import jp.fentara.oneweekgame002.puzzle.SlidePuzzleActivity;

public class SlidePuzzleScene extends PuzzleView {

	/**
	 * Parallel to pieceShapes: pieceShapes.get(i) is the shape of pieces.get(i), so pieces and
	 * shapes must be added in the same order.
	 */
	private ArrayList<SlidePiece> pieces = new ArrayList<SlidePuzzleScene.SlidePiece>();

	/**
	 * Each shape string is one row of the piece, with '#' for filled and a space for empty,
	 * left-aligned at the piece's column.
	 */
	private ArrayList<ArrayList<String> > pieceShapes =
			new ArrayList<ArrayList<String>>();

	public Point origin;
	public Point boardSize;

	/**
	 * Occupancy grid written by computeOccupancy: seven strings of four characters, '#' for
	 * blocked and '-' for free.
	 */
	private ArrayList<String> gridRows;

	float cellWidth, cellHeight; // セルの幅と高さ

	public class SlidePiece extends PuzzlePiece {
		public SlidePuzzleScene scene = null;
		
		/**
		 * Pointer position at the last handled move, set on press; each move is applied as the
		 * difference from it.
		 */
		public Point dragStartPoint = null;
		public Point originPoint = null;
		public boolean dragHorizontal = false;
		private boolean firstMove = false;
		
		public Rect dragBounds = null;
		
		/**
		 * Cell of the piece's top-left corner. A value of -1 means the piece is not placed yet,
		 * and such a piece is left out of the occupancy grid.
		 */
		public int gridColumn = -1;
		public int gridRow = -1;

		@Override
		public boolean contains(int x, int y) {
			// 表示領域外ならfalse
			if (super.contains(x, y) == false) {
				return false;
			}
			
			// ６以上の駒は矩形領域だけで判定する
			if (group >= 6) {
				return true;
			}
			
			// 画像の透明度を調べて、その部分が透明でないかどうかを調べる
			int px = x - this.position.x;
			int py = y - this.position.y;
			int pixel = bitmap.getPixel(px, py);
			
			return (pixel != (0));
		}
		
		@Override
		public void onPressed(int x, int y) {
			super.onPressed(x, y);
			
			originPoint = new Point(this.position.x, this.position.y);
			dragStartPoint = new Point(x, y);
			firstMove = true;
		}
		
		@Override
		public boolean hasDragged( int x, int y) {
			if (super.hasDragged(x, y) == false) {
				return false;
			}
			
			// 最初の移動で縦横どちらに動かすかを決める
			if (firstMove) {
				// The first move fixes the axis: the larger of the horizontal and vertical offsets
				// wins, and a tie picks vertical. The axis then stays fixed until the next press.
				if (Math.abs(x - dragStartPoint.x) > Math.abs(y - dragStartPoint.y)) {
					dragHorizontal = true;
				} else {
					dragHorizontal = false;
				}
				firstMove = false;
			}
			if (dragHorizontal) {
				// Moves by the delta since the last move and clamps to dragBounds, so during this
				// drag the piece cannot pass a blocked cell or the board edge.
				this.position.x += x - dragStartPoint.x;
				this.position.x = Math.min( dragBounds.right, Math.max(dragBounds.left, this.position.x));
			} else {
				this.position.y += y - dragStartPoint.y;
				this.position.y = Math.min( dragBounds.bottom, Math.max(dragBounds.top, this.position.y));
			}
			
			SlidePuzzleScene.this.invalidate();
			
			// Storing the current point keeps the next delta incremental; without it, each move
			// would add the whole distance again.
			dragStartPoint.x = x;
			dragStartPoint.y = y;
			
			return true;
		}
		
		@Override
		public void onReleased(int x, int y) {
			super.onReleased(x, y);
			// 近いマス目に整列させる
			scene.snapToGrid( this );
		}
	}

	public SlidePuzzleScene( SlidePuzzleActivity activity) {
		super(activity);

		// スライドパズルの情報を設定
		Point boardImageOrigin = activity.getImageOrigin();
		origin = new Point(
				boardImageOrigin.x + toPx(39),
				boardImageOrigin.y + toPx(45));
		boardSize = new Point(
				toPx(418), toPx(741));
				
		cellWidth = boardSize.x / 4F;
		cellHeight = boardSize.y / 7F;
		
		{
			// Each block sets the piece id, its starting cell, a position derived from that cell,
			// a pivot that is also passed to loadImage, and a matching shape. Piece 1 starts at
			// column 1, row 0.
			SlidePiece piece = new SlidePiece();
			piece.group = 1;
			piece.gridColumn = 1;
			piece.gridRow = 0;
			piece.position =
					new Point(
							(int)(origin.x + cellWidth * piece.gridColumn),
							(int)(origin.y + cellHeight * piece.gridRow));
			piece.pivot = new Point( (int)(cellWidth * 2), (int)(cellWidth * 2) );
			piece.bitmap = loadImage(
					"slide_piece1.png",
					piece.pivot.x,
					piece.pivot.y);
			piece.scene = this;
			pieces.add(piece);
			
			ArrayList<String> shape = new ArrayList<String>();
			shape.add("##");
			shape.add(" #");
			pieceShapes.add(shape);
		}
		
		{
			SlidePiece piece = new SlidePiece();
			piece.group = 2;
			piece.gridColumn = 2;
			piece.gridRow = 2;
			piece.position =
					new Point(
							(int)(origin.x + cellWidth * piece.gridColumn),
							(int)(origin.y + cellHeight * piece.gridRow));
			piece.pivot = new Point( (int)(cellWidth * 2), (int)(cellWidth * 2) );
			piece.bitmap = loadImage(
					"slide_piece2.png",
					piece.pivot.x,
					piece.pivot.y);
			piece.scene = this;
			pieces.add(piece);
			
			ArrayList<String> shape = new ArrayList<String>();
			shape.add("#");
			shape.add("##");
			pieceShapes.add(shape);
		}

		{
			SlidePiece piece = new SlidePiece();
			piece.group = 3;
			piece.gridColumn = 1;
			piece.gridRow = 4;
			piece.position =
					new Point(
							(int)(origin.x + cellWidth * piece.gridColumn),
							(int)(origin.y + cellHeight * piece.gridRow));
			piece.pivot = new Point( (int)(cellWidth * 2), (int)(cellWidth * 2) );
			piece.bitmap = loadImage(
					"slide_piece3.png",
					piece.pivot.x,
					piece.pivot.y);
			piece.scene = this;
			pieces.add(piece);
			
			ArrayList<String> shape = new ArrayList<String>();
			shape.add("##");
			shape.add(" #");
			pieceShapes.add(shape);
		}

		{
			SlidePiece piece = new SlidePiece();
			piece.group = 4;
			piece.gridColumn = 0;
			piece.gridRow = 1;
			piece.position =
					new Point(
							(int)(origin.x + cellWidth * piece.gridColumn),
							(int)(origin.y + cellHeight * piece.gridRow));
			piece.pivot = new Point( (int)(cellWidth * 2), (int)(cellWidth * 2) );
			piece.bitmap = loadImage(
					"slide_piece4.png",
					piece.pivot.x,
					piece.pivot.y);
			piece.scene = this;
			pieces.add(piece);
			
			ArrayList<String> shape = new ArrayList<String>();
			shape.add(" #");
			shape.add("##");
			pieceShapes.add(shape);
		}

		{
			SlidePiece piece = new SlidePiece();
			piece.group = 5;
			piece.gridColumn = 0;
			piece.gridRow = 3;
			piece.position =
					new Point(
							(int)(origin.x + cellWidth * piece.gridColumn),
							(int)(origin.y + cellHeight * piece.gridRow));
			piece.pivot = new Point( (int)(cellWidth * 2), (int)(cellWidth * 2) );
			piece.bitmap = loadImage(
					"slide_piece5.png",
					piece.pivot.x,
					piece.pivot.y);
			piece.scene = this;
			pieces.add(piece);
			
			ArrayList<String> shape = new ArrayList<String>();
			shape.add("##");
			shape.add("#");
			pieceShapes.add(shape);
		}

		{
			SlidePiece piece = new SlidePiece();
			// Piece 6 is one cell wide and two tall, and it is the piece snapToGrid checks for the
			// stage clear.
			piece.group = 6;
			piece.gridColumn = 0;
			piece.gridRow = 0;
			piece.position =
					new Point(
							(int)(origin.x + cellWidth * piece.gridColumn),
							(int)(origin.y + cellHeight * piece.gridRow));
			piece.pivot = new Point( (int)cellWidth, (int)(cellWidth * 2) );
			piece.bitmap = loadImage(
					"slide_piece6.png",
					piece.pivot.x,
					piece.pivot.y);
			piece.scene = this;
			pieces.add(piece);

			ArrayList<String> shape = new ArrayList<String>();
			shape.add("#");
			shape.add("#");
			pieceShapes.add(shape);
		}
		
		// ステージ1では駒7を追加する
		if (activity.stage == 1) {
			SlidePiece piece = new SlidePiece();
			piece.group = 7;
			piece.gridColumn = 3;
			piece.gridRow = 0;
			piece.position =
					new Point(
							(int)(origin.x + cellWidth * piece.gridColumn),
							(int)(origin.y + cellHeight * piece.gridRow));
			piece.pivot = new Point( (int)cellWidth, (int)cellWidth );
			piece.bitmap = loadImage(
					"slide_piece7.png",
					piece.pivot.x,
					piece.pivot.y);
			piece.scene = this;
			pieces.add(piece);

			ArrayList<String> shape = new ArrayList<String>();
			shape.add("#");
			pieceShapes.add(shape);
		}
	}

	/**
	 * Returns the first piece in list order whose contains accepts the point, so earlier pieces
	 * win where hit areas overlap.
	 */
	private SlidePiece pieceAt(int x, int y) {
		// 駒を１つずつ訊いていく
		for (int i = 0; i < pieces.size(); ++i) {
			SlidePiece piece = pieces.get(i);
			if (piece.contains(x, y)) {
				return piece;
			}
		}
		// 見つからなかったのでnullを返す
		return null;
	}

	@Override
	public void detach() {
		// Bitmapの解放を行う
		super.detach();
		for ( int i = 0; i < pieces.size(); ++i) {
			PuzzlePiece piece = pieces.get(i);
			piece.recycleBitmap();
		}
	}

	@Override
	public void pressPointer(int pid, int x, int y) {
		super.pressPointer(pid, x, y);
		SlidePiece piece = pieceAt(x, y);
		if (piece != null) {
			// Bounds are computed at touch-down, before the drag starts, because hasDragged clamps
			// against them; they stay fixed for the whole drag.
			GameManager.getInstance().playSe( activity, 10);
			piece.dragBounds = findDragBounds(piece);
			startDrag(piece, pid, x, y);
		}
	}

	void computeOccupancy(int movedGroup) {
		// The board starts empty except the last row, where every column except 2 is blocked;
		// piece 6 has to end up in that gap.
		gridRows = new ArrayList<String>();
		gridRows.add("----");
		gridRows.add("----");
		gridRows.add("----");
		gridRows.add("----");
		gridRows.add("----");
		gridRows.add("----");
		gridRows.add("##-#");

		// 駒を配置していく
		for (int i = 0; i < pieces.size(); ++i) {
			SlidePiece piece = pieces.get(i);

			// 動かそうとしている駒はスキャンしません。
			// また位置が確定していない駒もスキャンしない。
			if ((piece.group != movedGroup) &&
					(piece.gridColumn != -1) &&
					(piece.gridRow != -1)) {
				ArrayList<String> shape =
						pieceShapes.get(i);
				for (int row = 0; row < shape.size(); ++row) {
					// 駒の先頭はgridColumn個の
					// -から始まるはずです。
					String maskShape = new String();
					// Builds the piece row as a 4-wide mask: gridColumn dashes, then the shape
					// row, then dash padding. For piece 1 at column 1, row 0 becomes '-##-' and
					// row 1 becomes '- #-'; the space counts as free, so only column 2 is blocked
					// in that row.
					for (int k = 0; k < piece.gridColumn; ++k) {
						maskShape += '-';
					}
					// マスクに駒を描いて
					maskShape += shape.get(row);
					// 右端をふさぎます。
					while (maskShape.length() < 4) {
						maskShape += '-';
					}
					// スキャン対象の行を取得
					String rowShape = gridRows.get(piece.gridRow + row);
					// マスクを格納する
					String combinedRowShape = new String();
					// マスクと対象の行のどちらかに駒がある場合
					// その個所にシャープを入れていきます。
					for (int k = 0; k < 4; ++k) {
						// Merges by OR, so cells already blocked by earlier pieces stay blocked.
						if ((maskShape.charAt(k) == '#') ||
								(rowShape.charAt(k) == '#')) {
							combinedRowShape += '#';
						} else {
							combinedRowShape += '-';
						}
					}
					// 行を更新
					gridRows.set(piece.gridRow + row, combinedRowShape);
				}
			}
		}
	}

	/**
	 * Maps a group id to its list index, which also indexes pieceShapes; returns -1 when no piece
	 * has that id.
	 */
	int indexOfPieceId(int id) {
		// 駒に設定されているIDから駒の配列への番号を取得する
		for (int i = 0; i < pieces.size(); ++i) {
			PuzzlePiece piece = pieces.get(i);
			if (piece.group == id) {
				return i;
			}
		}
		// なかった場合
		return -1;
	}

	@Override
	public void onDraw(Canvas canvas) {

		// 駒を描いていく
		for (int i = 0; i < pieces.size(); i++) {
			PuzzlePiece piece = pieces.get(i);
			drawBitmap(canvas, piece.bitmap, piece.position.x, piece.position.y);
		}
	}

	/**
	 * Scans outward from the piece's current cell along its row and column, stopping at the first
	 * cell where canMove fails, so each range is the contiguous run of legal top-left cells. The
	 * rectangle holds positions for the top-left corner: with minColumn 1 and maxColumn 2, left is
	 * origin.x + cellWidth and right is one cellWidth further.
	 */
	Rect findDragBounds(SlidePiece piece) {
		// 動かそうとしている駒の行と列を調べる
		int targetColumn = piece.gridColumn;
		int minColumn = 0;
		for (int col = targetColumn; col >= 0; --col) {
			if (canMove(piece, col, piece.gridRow) == false) {
				break;
			}
			minColumn = col;
		}

		int maxColumn = 3;
		for (int col = targetColumn; col < 4; ++col) {
			if (canMove(piece, col, piece.gridRow) == false) {
				break;
			}
			maxColumn = col;
		}

		int targetRow = piece.gridRow;
		int minRow = 0;
		for (int row = targetRow; row >= 0; --row) {
			if (canMove(piece, piece.gridColumn, row) == false) {
				break;
			}
			minRow = row;
		}
		int maxRow = 6;
		for (int row = targetRow; row < 7; ++row) {
			if (canMove(piece, piece.gridColumn, row) == false) {
				break;
			}
			maxRow = row;
		}

		Rect rt = new Rect((int)(origin.x + cellWidth * minColumn),
				(int)(origin.y + cellHeight * minRow), 0, 0);
		rt.right = rt.left + (int)((maxColumn - minColumn) * cellWidth);
		rt.bottom = rt.top + (int)((maxRow - minRow) * cellHeight);
		return rt;
	}

	/**
	 * Returns the first column whose centre lies right of the piece's x, which is the nearest
	 * column; an x past the last centre gives 4.
	 */
	int columnOf(SlidePiece piece) {
		int col;
		for (col = 0; col < 4; ++col) {
			if (piece.position.x < (int)(col * cellWidth + origin.x + cellWidth / 2F) ) {
				break;
			}
		}
		return col;
	}

	int rowOf(SlidePiece piece) {
		int row;
		for (row = 0; row < 7; ++row) {
			if (piece.position.y < (int)(row * cellHeight + origin.y + cellHeight / 2F) ) {
				break;
			}
		}
		return row;
	}

	/**
	 * Tells whether the piece's top-left could sit at the given cell. The shape must stay inside
	 * the board, and none of its '#' cells may land on a '#' of the grid rebuilt without this
	 * piece. Each call rebuilds gridRows, so the grid always reflects the last piece asked about.
	 */
	boolean canMove(SlidePiece piece, int column, int row) {
		// すでに板の端の場合、動かせない
		if ((column >= 4) || (row >= 7)) {
			return false;
		}

		// 駒を配置していく
		computeOccupancy(piece.group);

		// 動かす駒の形を取得する。
		ArrayList<String> shape = pieceShapes.get(indexOfPieceId(piece.group));

		// 板の下端にはみ出る場合
		if ((row + shape.size()) > 7) {
			// For example, a two-row shape at row 6 would need rows 6 and 7, but the board only
			// has rows 0 to 6.
			return false;
		}

		for (int j = 0; j < shape.size(); j++) {
			String maskShape = new String();
			for (int k = 0; k < column; ++k) {
				maskShape += '-';
			}
			maskShape += shape.get(j);

			// 終端が板の右端を超える場合、移動先はない
			if (maskShape.length() > 4) {
				return false;
			}

			String rowShape = gridRows.get(row + j);
			for (int k = 0; (k < 4) && (k < maskShape.length()); ++k) {
				// Spaces in the shape never collide; only '#' landing on '#' does.
				if ((maskShape.charAt(k) == '#') && (rowShape.charAt(k) == '#')) {
					// つまりマスクと駒の配置が同じ位置にある場合に
					// バッティングする
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Moves the piece to the cell whose left edge is within half a cell of its x, and likewise for
	 * y. Each range is open below and closed above, so a position exactly halfway snaps to the
	 * left or upper cell. A position outside every range is left unchanged.
	 */
	void snapToGrid( SlidePiece piece) {
		// 横
		for (int col = 0; col < 4; ++col) {
			// origin.x + cellWidth * col と piece.position.xを比較していく
			int gridX = (int)(origin.x + cellWidth * col);
			if ((piece.position.x > (gridX - cellWidth / 2F)) &&
					(piece.position.x <= (gridX + cellWidth / 2F))) {
				piece.position.x = gridX;
				break;
			}
		}
		// 縦
		for (int row = 0; row < 7; ++row) {
			// origin.y + cellHeight * row と piece.position.yを比較していく
			int gridY = (int)(origin.y + cellHeight * row);
			if ((piece.position.y > (gridY - cellHeight / 2F)) &&
					(piece.position.y <= (gridY + cellHeight / 2F))) {
				piece.position.y = gridY;
				break;
			}
		}
		// マス目の位置を更新
		piece.gridColumn = columnOf(piece);
		piece.gridRow = rowOf(piece);
		GameManager.getInstance().playSe( activity, 10);

		// 駒6を移動させたか？
		if (piece.group == 6) {
			// 目的の場所に駒6があるか
			if ((piece.gridColumn == 2) && (piece.gridRow == 5)) {
				activity.onStageClear();
			}
		}
	}
}
