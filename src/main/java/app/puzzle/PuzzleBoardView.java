/*
 * Runs a puzzle on a 9 by 9 grid of intersections. Ten statues sit on it, and each one turns 45
 * degrees when released. Pairs of statues that face each other are joined by drawn lines. While a
 * turn is running, canScroll advances every statue; once none reports movement, rebuildLines
 * recomputes all lines from the cells grid, and exactly five lines clears the stage. The cells
 * grid (indexed [column][row]) and the statues list share the same Statue objects, and onDraw
 * draws lines first so that statues appear on top.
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
 * 彫像パズル本体
 *
 */
public class PuzzleBoardView extends PuzzleView {
	
	/* 座標 */
	public Point origin;
	public Point boardSize;
	/**
	 * cellStep is one eighth of the board, so indices 0 to 8 land on nine evenly spaced
	 * intersections, with index 8 on the far edge.
	 */
	public Point cellStep;
	/* 格子の中身 */
	private Statue cells[][] = new Statue[9][9];
	
	/**
	 * rebuildLines resets linked for indices 0 to 9, so it relies on this list holding the ten
	 * statues added by the constructor.
	 */
	private ArrayList<Statue> statues = new ArrayList<PuzzleBoardView.Statue>();
	
	/**
	 * Cleared and refilled after every finished turn; canScroll uses its size as the clear test.
	 */
	private ArrayList<Line> lines = new ArrayList<PuzzleBoardView.Line>();
	
	/**
	 * 画像を坐標指定で取得。
	 * @param x
	 * @param y
	 * @return 画像 （該当する像がない場合 null）
	 */
	private Statue statueAt(int x, int y) {
		// Returns the first match in list order, so where statues overlap, the one added earliest
		// wins.
		for (int i = 0; i < statues.size(); i++) {
			Statue s = statues.get(i);
			if (s.contains(x, y)) {
				return s;
			}
		}
		return null;
	}
	
	@Override
	public void detach() {
		// Recycled bitmaps cannot be drawn, so onDraw must not run after this call.
		super.detach();
		for (int i = 0; i < lines.size(); i++) {
			lines.get(i).recycleBitmap();
		}
		for (int i = 0; i < statues.size(); i++) {
			statues.get(i).recycleBitmap();
		}
	}
	
	@Override
	public void pressPointer(int id, int x, int y) {
		super.pressPointer(id, x, y);
		// A press that misses every statue reaches only the parent handler.
		Statue s = statueAt(x, y);
		if (s != null) {
			startDrag(s, id, x, y);
		}
	}
	
	@Override
	public boolean canScroll() {
		boolean scrolling = false;
		for (int i = 0; i < statues.size(); i++) {
			// Every statue is advanced even after one reports true, so all turns move forward in
			// the same call.
			if (statues.get(i).advance(5)) {
				scrolling = true;
			}
		}
		// 回り終わってから線を修正してクリア判定
		if (!scrolling) {
			// Lines are rebuilt only when no statue reports movement, because rebuildLines matches
			// exact angle values. The clear check repeats on every call while all statues are
			// still.
			rebuildLines();
			if (lines != null && lines.size() == 5) {
				activity.onStageClear();
			}
		}
		postInvalidate();
		return scrolling;
	}
	
	public PuzzleBoardView(PuzzleActivity activity) {
		super(activity);
		Point imageOrigin = activity.getImageOrigin();
		// Board offset and size are design values that toPx converts, placed relative to the
		// activity's image origin.
		origin = new Point(imageOrigin.x + toPx(75), imageOrigin.y + toPx(65));
		boardSize = new Point(toPx(598), toPx(597));
		cellStep = new Point(boardSize.x / 8, boardSize.y / 8);
		
		{
			// Each block places one statue: cellCenter gives its top-left position, its image is
			// 25 design units square, and the same object is stored in cells[column][row] so that
			// rebuildLines can find it by grid position.
			Statue s = new Statue(this);
			s.group = 1;
			s.position = cellCenter(1, 1);
			s.pivot = new Point(fromDesign(25), fromDesign(25));
			s.bitmap = loadImage("plaster_statue.png", s.pivot.x, s.pivot.y);
			statues.add(s);
			cells[1][1] = s;
		}
		{
			Statue s = new Statue(this);
			s.group = 2;
			s.position = cellCenter(6, 1);
			s.pivot = new Point(fromDesign(25), fromDesign(25));
			s.bitmap = loadImage("plaster_statue.png", s.pivot.x, s.pivot.y);
			statues.add(s);
			cells[6][1] = s;
		}
		{
			Statue s = new Statue(this);
			s.group = 3;
			s.position = cellCenter(4, 3);
			s.pivot = new Point(fromDesign(25), fromDesign(25));
			s.bitmap = loadImage("plaster_statue.png", s.pivot.x, s.pivot.y);
			statues.add(s);
			cells[4][3] = s;
		}
		{
			Statue s = new Statue(this);
			s.group = 4;
			s.position = cellCenter(7, 3);
			s.pivot = new Point(fromDesign(25), fromDesign(25));
			s.bitmap = loadImage("plaster_statue.png", s.pivot.x, s.pivot.y);
			statues.add(s);
			cells[7][3] = s;
		}
		{
			Statue s = new Statue(this);
			s.group = 5;
			s.position = cellCenter(4, 4);
			s.pivot = new Point(fromDesign(25), fromDesign(25));
			s.bitmap = loadImage("plaster_statue.png", s.pivot.x, s.pivot.y);
			statues.add(s);
			cells[4][4] = s;
		}
		{
			Statue s = new Statue(this);
			s.group = 6;
			s.position = cellCenter(2, 5);
			s.pivot = new Point(fromDesign(25), fromDesign(25));
			s.bitmap = loadImage("plaster_statue.png", s.pivot.x, s.pivot.y);
			statues.add(s);
			cells[2][5] = s;
		}
		{
			Statue s = new Statue(this);
			s.group = 7;
			s.position = cellCenter(3, 5);
			s.pivot = new Point(fromDesign(25), fromDesign(25));
			s.bitmap = loadImage("plaster_statue.png", s.pivot.x, s.pivot.y);
			statues.add(s);
			cells[3][5] = s;
		}
		{
			Statue s = new Statue(this);
			s.group = 8;
			s.position = cellCenter(0, 6);
			s.pivot = new Point(fromDesign(25), fromDesign(25));
			s.bitmap = loadImage("plaster_statue.png", s.pivot.x, s.pivot.y);
			statues.add(s);
			cells[0][6] = s;
		}
		{
			Statue s = new Statue(this);
			s.group = 9;
			s.position = cellCenter(7, 6);
			s.pivot = new Point(fromDesign(25), fromDesign(25));
			s.bitmap = loadImage("plaster_statue.png", s.pivot.x, s.pivot.y);
			statues.add(s);
			cells[7][6] = s;
		}
		{
			Statue s = new Statue(this);
			s.group = 10;
			s.position = cellCenter(5, 8);
			s.pivot = new Point(fromDesign(25), fromDesign(25));
			s.bitmap = loadImage("plaster_statue.png", s.pivot.x, s.pivot.y);
			statues.add(s);
			cells[5][8] = s;
		}
	}
	
	/**
	 * Pieceクラス
	 *
	 */
	public class Statue extends PuzzlePiece {
		/* 親クラス */
		PuzzleBoardView board;
		/* どの線からもリンクしてるか */
		public boolean linked = false;
		Statue(PuzzleBoardView parent){
			super();
			board = parent;
		}
		@Override
		public void onReleased(int x, int y) {
			super.onReleased(x, y);
			// The turn starts only after the parent has handled the release.
			board.rotate(this);
		}
	}
	
	/**
	 * midpoint is the centre that onDraw rotates the line about; position keeps the start statue's
	 * centre.
	 */
	public class Line extends PuzzlePiece {
		public Point midpoint;
	}
	
	/**
	 * ＜原点が描画領域の左上にある前提の＞回転行列
	 * ＜pivotによるオフセットを加味した＞描画
	 */
	@Override
	public void onDraw(Canvas canvas) {
		/* 線 */
		for (int i = 0; i < lines.size(); i++) {
			Line p = lines.get(i);
			Matrix matrix = new Matrix();
			// Moves the bitmap centre to the origin, rotates by the line's angle, then places that
			// centre at midpoint. A vertical bitmap turned 90 degrees becomes horizontal.
			matrix.postTranslate(-p.pivot.x / 2, -p.pivot.y / 2);
			matrix.postRotate(p.angle);
			matrix.postTranslate(p.midpoint.x, p.midpoint.y);
			canvas.drawBitmap(p.bitmap, matrix, null);
		}
		/* 像 */
		for (int i = 0; i < statues.size(); i++) {
			Statue p = statues.get(i);
			Matrix matrix = new Matrix();
			// Rotates about the image centre and then moves back, so position stays the unrotated
			// top-left and a turn never pulls a statue off its intersection.
			matrix.postTranslate(-p.pivot.x / 2, -p.pivot.y / 2);
			matrix.postRotate(p.angle);
			matrix.postTranslate(p.pivot.x / 2, p.pivot.y / 2);
			matrix.postTranslate(p.position.x, p.position.y);
			canvas.drawBitmap(p.bitmap, matrix, null);
		}
	}
	
	/**
	 * Taps during a running turn are ignored so that turns do not stack. Each accepted tap adds 45
	 * degrees to the current angle; once the turn is over, every line is rebuilt from scratch.
	 */
	public void rotate(Statue s) {
		if (s.moving) {
			return;
		}
		// No wrapping happens here; for example, 315 becomes 360.
		s.targetAngle = s.angle + 45;
		finishPiece(s, 1);
		GameManager.getInstance().playSe(activity, 19);
	}
	
	/**
	 * マスの交点に中心を合わせた像の左上座標
	 */
	Point cellCenter(int c, int r) {
		// With origin.x 100, a step of 74 and a 50-pixel image, column 2 gives 100 + 148 - 25 =
		// 223, which centres the image on the intersection.
		return new Point(origin.x + cellStep.x * c - fromDesign(25) / 2,
				origin.y + cellStep.y * r - fromDesign(25) / 2);
	}
	
	void rebuildLines() {
		if (lines != null) {
			lines.clear();
		}
		for (int i = 0; i < 10; i++) {
			statues.get(i).linked = false;
		}
		// Scans column by column. Each statue's angle decides which direction it searches, and a
		// partner counts only if its angle points back the other way.
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				Statue s = cells[i][j];
				if (s != null && !s.linked) {
					// For example, 180 searches down the column for 0, 90 searches right along the
					// row for 270 or -90, and 45 searches up and right for 225 or -135. An angle
					// not listed, such as 360, makes no search.
					switch ((int) s.angle) {
					case -180:
					case 180:
						linkTo0(s, i, j);
						break;
					case 0:
						linkTo180(s, i, j);
						break;
					case -135:
					case 225:
						linkTo45(s, i, j);
						break;
					case 45:
						linkTo225(s, i, j);
						break;
					case -90:
					case 270:
						linkTo90(s, i, j);
						break;
					case 90:
						linkTo270(s, i, j);
						break;
					case -45:
					case 315:
						linkTo135(s, i, j);
						break;
					case 135:
						linkTo315(s, i, j);
						break;
					}
				}
			}
		}
	}
	
	void addLine(Statue a, Statue b) {
		// Marking b stops it, when the scan reaches it later, from searching back and adding a
		// second line for the same pair; a is left unmarked.
		b.linked = true;
		Point startPos = new Point(a.position.x, a.position.y);
		Point endPos = new Point(b.position.x, b.position.y);
		Point startCenter = new Point(startPos.x + fromDesign(25) / 2, startPos.y + fromDesign(25) / 2);
		Point endCenter = new Point(endPos.x + fromDesign(25) / 2, endPos.y + fromDesign(25) / 2);
		// Centres at (100,100) and (100,300) give a length of 200, and the midpoint below becomes
		// (100,200).
		double length = Math.sqrt(Math.pow(endCenter.x - startCenter.x, 2.0) + Math.pow(endCenter.y - startCenter.y, 2.0));
		Line line = new Line();
		line.position = new Point(startCenter.x, startCenter.y);
		// pivotはいつもこの長さにする
		line.pivot = new Point(fromDesign(10), (int) length);
		line.bitmap = loadImage("plaster_line.png", line.pivot.x, line.pivot.y);
		// 角度はaと同じ
		line.angle = a.angle;
		// 中点座標
		line.midpoint = new Point(startCenter.x + (endCenter.x - startCenter.x) / 2, startCenter.y + (endCenter.y - startCenter.y) / 2);
		lines.add(line);
		postInvalidate();
	}
	
	void linkTo0(Statue s, int c, int r) {
		// Stops at the first statue with the wanted angle; statues with other angles along the way
		// are passed over, not treated as blockers.
		for (int i = r + 1; i < 9; i++) {
			Statue n = cells[c][i];
			if (n != null && n.angle == 0) {
				addLine(s, n);
				break;
			}
		}
	}

	void linkTo180(Statue s, int c, int r) {
		for (int i = r - 1; i >= 0; i--) {
			Statue n = cells[c][i];
			if (n != null && (n.angle == 180 || n.angle == -180)) {
				addLine(s, n);
				break;
			}
		}
	}
	
	void linkTo270(Statue s, int c, int r) {
		for (int i = c + 1; i < 9; i++) {
			Statue n = cells[i][r];
			if (n != null && (n.angle == 270 || n.angle == -90)) {
				addLine(s, n);
				break;
			}
		}
	}
	
	void linkTo90(Statue s, int c, int r) {
		for (int i = c - 1; i >= 0; i--) {
			Statue n = cells[i][r];
			if (n != null && n.angle == 90) {
				addLine(s, n);
				break;
			}
		}
	}
	
	void linkTo225(Statue s, int c, int r) {
		// Here i is the row and j the column, matching cells[j][i]. Both bounds are checked
		// because a diagonal can leave through either edge.
		for (int i = r - 1, j = c + 1; i >= 0 && j < 9; i--, j++) {
			Statue n = cells[j][i];
			if (n != null && (n.angle == 225 || n.angle == -135)) {
				addLine(s, n);
				break;
			}
		}
	}
	
	void linkTo45(Statue s, int c, int r) {
		for (int i = r + 1, j = c - 1; i < 9 && j >= 0; i++, j--) {
			Statue n = cells[j][i];
			if (n != null && n.angle == 45) {
				addLine(s, n);
				break;
			}
		}
	}
	
	void linkTo315(Statue s, int c, int r) {
		for (int i = r + 1, j = c + 1; i < 9 && j < 9; i++, j++) {
			Statue n = cells[j][i];
			if (n != null && (n.angle == 315 || n.angle == -45)) {
				addLine(s, n);
				break;
			}
		}
	}
	
	void linkTo135(Statue s, int c, int r) {
		for (int i = r - 1, j = c - 1; i >= 0 && j >= 0; i--, j--) {
			Statue n = cells[j][i];
			if (n != null && n.angle == 135) {
				addLine(s, n);
				break;
			}
		}
	}
}
