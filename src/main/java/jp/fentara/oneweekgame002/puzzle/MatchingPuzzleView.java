/*
 * Runs a piece-fitting minigame in which two-cell pieces are dragged, tapped to rotate, and
 * dropped onto a 3x3 board (stage 0) or a 4x3 board (stage 1). pressPointer finds the topmost
 * touched piece and starts a drag, and MatchingPiece moves it while the drag lasts. On release,
 * MatchingPiece passes the piece back to release, which rotates it if it was tapped and then calls
 * snapPiece. snapPiece aligns the piece to a cell and asks canPlace whether the spot is free.
 * canPlace and isSolved both rebuild the shared gridRows strings from every piece's gridCol and
 * gridRow before they read them.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import app.puzzle.PuzzleView;

import jp.fentara.oneweekgame002.GameManager;

import java.util.ArrayList;

// ミニゲーム：ピースはめ込みパズルのビュー
public class MatchingPuzzleView extends PuzzleView {
    /**
     * Top-left corner of the board in pixels; together with size it gives the area that snapPiece
     * measures drops against.
     */
    public Point origin;
    public Point size;
    /**
     * Pixel size of one cell: size divided by cols and rows. Stage 0 uses toPx(369)/3 for both;
     * stage 1 uses toPx(492)/4 across and toPx(369)/3 down.
     */
    float cellWidth;
    float cellHeight;
    /**
     * Board dimensions in cells; they stay 0 if the activity's stage is neither 0 nor 1.
     */
    int cols = 0;
    int rows = 0;

    /**
     * The order of this list is also the draw order: onDraw paints from first to last, and pieceAt
     * moves a touched piece to the end so it is drawn on top.
     */
    private ArrayList<MatchingPiece> matchingPieces = new ArrayList<MatchingPuzzleView.MatchingPiece>();
    /**
     * Index 0 is the horizontal two-cell shape and index 1 the vertical one; shapeOf picks between
     * them by the rotated flag.
     */
    private ArrayList<ArrayList<String>> shapes = new ArrayList<>();
    /**
     * One string per board row, with '#' for an occupied or blocked cell and '-' for a free one;
     * every rebuildGrid call builds it again from scratch.
     */
    private ArrayList<String> gridRows;

    /**
     * A draggable piece that records the grid cell of its top-left corner; gridCol and gridRow are
     * -1 while it is off the board.
     */
    public class MatchingPiece extends PuzzlePiece {
        public int gridCol = -1;
        public int gridRow = -1;
        /**
         * True from the press until the first reported drag, so a release with tapping still set
         * counts as a tap and rotates the piece.
         */
        public boolean tapping = false;
        /**
         * Last pointer position seen; hasDragged moves the piece by the difference from it, so
         * onPressed must set it first.
         */
        public Point touchPoint = null;
        public Point startPoint = null;

        public MatchingPuzzleView owner;

        MatchingPiece(MatchingPuzzleView owner)
        {
            super();
            touchPoint = null;
            startPoint = null;
            gridCol = -1;
            gridRow = -1;
            tapping = false;

            this.owner = owner;
        }

        @Override
        public void onPressed(int x, int y) {
            super.onPressed(x, y);

            // A new Point holding the position at press time, taken before any drag moves the
            // piece.
            startPoint = new Point(position.x, position.y);
            touchPoint = new Point(x, y);
            tapping = true;
        }

        @Override
        public boolean hasDragged(int x, int y) {
            // Until the base class reports a drag, the piece does not move and tapping stays
            // true.
            if(!super.hasDragged(x, y)) {
                return false;
            }

            // Moves by the change since the previous event, not since the press: touches at 100,
            // then 110, then 115 shift the piece by 10 and then by 5.
            position.x += x - touchPoint.x;
            position.y += y - touchPoint.y;
            invalidate();

            touchPoint.x = x;
            touchPoint.y = y;
            tapping = false;

            return true;
        }

        @Override
        public void onReleased(int x, int y) {
            super.onReleased(x, y);
            // Hands the drop to the view, which decides whether to rotate the piece, snap it, or
            // leave it free.
            owner.release(this);
        }
    }

    /**
     * Returns the piece drawn on top (the last in list order) that contains the point, or null if
     * none does.
     */
    private MatchingPiece pieceAt(int x, int y) {
        // Walks from the end so that the piece drawn last, which is visually on top, wins when
        // pieces overlap.
        for(int i = matchingPieces.size() - 1; i >= 0; i--) {
            MatchingPiece p = matchingPieces.get(i);
            if(p.contains(x, y)) {
                // Bring to front.
                matchingPieces.remove(i);
                matchingPieces.add(p);
                return p;
            }
        }
        return null;
    }

    /**
     * Sets up the board geometry and starting pieces for the activity's stage. Stage 0 gets four
     * pieces for a 3x3 board with one pre-blocked cell; stage 1 gets six pieces for a 4x3 board.
     * The two shapes are registered afterward for either stage.
     */
    public MatchingPuzzleView(MatchingPuzzleActivity activity) {
        super(activity);

        Point pt = activity.getImageOrigin();
        if(activity.stage == 0) {
            cols = 3;
            rows = 3;
            origin = new Point(pt.x + toPx(10), pt.y + toPx(10));
            size = new Point(toPx(369), toPx(369));
            cellWidth = (float) size.x / (float) cols;
            cellHeight = (float) size.y / (float) rows;

            MatchingPiece p;

            p = new MatchingPiece(this);
            p.group = 1;
            p.position = new Point(fromDesign(20), fromDesign(234));
            // The pivot is the unrotated bitmap size, two cells wide and one cellWidth tall. It
            // scales the loaded image and is also the rotation centre in onDraw.
            p.pivot = new Point((int)(2 * cellWidth), (int)cellWidth);
            p.bitmap = loadImage("matching_piece1.png", p.pivot.x, p.pivot.y);
            matchingPieces.add(p);

            p = new MatchingPiece(this);
            p.group = 2;
            p.position = new Point(fromDesign(180), fromDesign(234));
            p.pivot = new Point((int)(2 * cellWidth), (int)cellWidth);
            p.bitmap = loadImage("matching_piece2.png", p.pivot.x, p.pivot.y);
            matchingPieces.add(p);

            p = new MatchingPiece(this);
            p.group = 3;
            p.position = new Point(fromDesign(20), fromDesign(331));
            p.pivot = new Point((int)(2 * cellWidth), (int)cellWidth);
            p.bitmap = loadImage("matching_piece3.png", p.pivot.x, p.pivot.y);
            matchingPieces.add(p);

            p = new MatchingPiece(this);
            p.group = 4;
            p.position = new Point(fromDesign(180), fromDesign(331));
            p.pivot = new Point((int)(2 * cellWidth), (int)cellWidth);
            p.bitmap = loadImage("matching_piece4.png", p.pivot.x, p.pivot.y);
            matchingPieces.add(p);
        } else if(activity.stage == 1) {
            cols = 4;
            rows = 3;
            origin = new Point(pt.x + toPx(138), pt.y + toPx(33));
            size = new Point(toPx(492), toPx(369));
            cellWidth = (float) size.x / (float) cols;
            cellHeight = (float) size.y / (float) rows;

            MatchingPiece p;

            p = new MatchingPiece(this);
            p.group = 1;
            p.position = new Point(fromDesign(20), fromDesign(275));
            p.pivot = new Point((int)(2 * cellWidth), (int)cellWidth);
            p.bitmap = loadImage("matching_piece1.png", p.pivot.x, p.pivot.y);
            matchingPieces.add(p);

            p = new MatchingPiece(this);
            p.group = 2;
            p.position = new Point(fromDesign(180), fromDesign(275));
            p.pivot = new Point((int)(2 * cellWidth), (int)cellWidth);
            p.bitmap = loadImage("matching_piece2.png", p.pivot.x, p.pivot.y);
            matchingPieces.add(p);

            p = new MatchingPiece(this);
            p.group = 3;
            p.position = new Point(fromDesign(20), fromDesign(345));
            p.pivot = new Point((int)(2 * cellWidth), (int)cellWidth);
            p.bitmap = loadImage("matching_piece3.png", p.pivot.x, p.pivot.y);
            matchingPieces.add(p);

            p = new MatchingPiece(this);
            p.group = 4;
            p.position = new Point(fromDesign(180), fromDesign(345));
            p.pivot = new Point((int)(2 * cellWidth), (int)cellWidth);
            p.bitmap = loadImage("matching_piece4.png", p.pivot.x, p.pivot.y);
            matchingPieces.add(p);

            p = new MatchingPiece(this);
            p.group = 5;
            p.position = new Point(fromDesign(20), fromDesign(203));
            p.pivot = new Point((int)(2 * cellWidth), (int)cellWidth);
            p.bitmap = loadImage("matching_piece5.png", p.pivot.x, p.pivot.y);
            matchingPieces.add(p);

            p = new MatchingPiece(this);
            p.group = 6;
            p.position = new Point(fromDesign(180), fromDesign(203));
            p.pivot = new Point((int)(2 * cellWidth), (int)cellWidth);
            p.bitmap = loadImage("matching_piece6.png", p.pivot.x, p.pivot.y);
            matchingPieces.add(p);
        }

        // 1 x 2の長方形（横）
        ArrayList<String> shape = new ArrayList<String>();
        // Added in this order so that shapeOf can use index 0 for unrotated pieces and index 1 for
        // rotated ones.
        shape.add("##");
        shapes.add(shape);

        // 1 x 2の長方形（縦）
        shape = new ArrayList<String>();
        shape.add("#");
        shape.add("#");
        shapes.add(shape);
    }

    @Override
    public void detach() {
        // Each piece's bitmap is recycled after the base detach has run.
        super.detach();

        for(int i=0; i<matchingPieces.size(); i++) {
            matchingPieces.get(i).recycleBitmap();
        }
    }

    @Override
    public void pressPointer(int index, int x, int y) {
        super.pressPointer(index, x, y);

        // タッチ位置のピースを検索
        MatchingPiece p = pieceAt(x, y);
        // A touch that misses every piece starts no drag and plays no sound.
        if(p != null) {
            GameManager.getInstance().playSe(activity, 10);
            startDrag(p, index, x, y);
        }
    }

    /**
     * Each call steps every piece's animation once with an argument of 5 and asks for a redraw.
     * The result is true while at least one piece reports that it is still moving.
     */
    @Override
    public boolean canScroll() {
        boolean moving = false;
        for(int i = 0; i < matchingPieces.size(); i++) {
            if(matchingPieces.get(i).advance(5)) moving = true;
        }
        postInvalidate();
        return moving;
    }

    /**
     * Solved requires two things: every cell of gridRows is '#', and each piece group sits at its
     * required column, row and angle for the stage. Filling alone is not enough, because the
     * pieces all share one shape and could cover the board in another arrangement. Groups outside
     * the switch cases are not checked.
     */
    boolean isSolved() {
        // 盤面がすべて埋まっているかチェック
        rebuildGrid(-1);
        // rebuildGrid(-1) excludes no group, so every placed piece is drawn into the grid. Stage 0
        // needs 8 covered cells (9 minus the blocked one), which four two-cell pieces supply;
        // stage 1 needs 12, from six pieces.
        for(int i = 0; i < gridRows.size(); i++) {
            String row = gridRows.get(i);
            for(int j = 0; j < cols; j++) {
                if(row.charAt(j) != '#') {
                    return false;
                }
            }
        }

        for(int i = 0; i < matchingPieces.size(); i++) {
            MatchingPiece moved = matchingPieces.get(i);
            // The stage is read from the activity for each piece; any stage other than 0 uses the
            // second table.
            if(((MatchingPuzzleActivity)activity).stage == 0) {
                switch(moved.group) {
                case 1:
                    // Stage 0, group 1 must be at angle 270 with its top-left cell at column 0,
                    // row 1.
                    if((moved.angle != 270) || (moved.gridCol != 0) || (moved.gridRow != 1)) {
                        return false;
                    }
                    break;
                case 2:
                    if((moved.angle != 180) || (moved.gridCol != 0) || (moved.gridRow != 0)) {
                        return false;
                    }
                    break;
                case 3:
                    if((moved.angle != 270) || (moved.gridCol != 2) || (moved.gridRow != 1)) {
                        return false;
                    }
                    break;
                case 4:
                    if((moved.angle != 90) || (moved.gridCol != 1) || (moved.gridRow != 1)) {
                        return false;
                    }
                    break;
                }
            } else {
                switch(moved.group) {
                case 1:
                    if((moved.angle != 180) || (moved.gridCol != 1) || (moved.gridRow != 2)) {
                        return false;
                    }
                    break;
                case 2:
                    if((moved.angle != 90) || (moved.gridCol != 0) || (moved.gridRow != 1)) {
                        return false;
                    }
                    break;
                case 3:
                    if((moved.angle != 270) || (moved.gridCol != 3) || (moved.gridRow != 1)) {
                        return false;
                    }
                    break;
                case 4:
                    if((moved.angle != 0) || (moved.gridCol != 1) || (moved.gridRow != 1)) {
                        return false;
                    }
                    break;
                case 5:
                    if((moved.angle != 180) || (moved.gridCol != 2) || (moved.gridRow != 0)) {
                        return false;
                    }
                    break;
                case 6:
                    if((moved.angle != 0) || (moved.gridCol != 0) || (moved.gridRow != 0)) {
                        return false;
                    }
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Rebuilds gridRows from the stage's empty board plus every placed piece except those in
     * excludeGroup, so a piece being moved does not collide with its own old cells. For example, a
     * vertical piece at column 1, row 1 on stage 0 turns rows 1 and 2 into "-#-".
     */
    void rebuildGrid(int excludeGroup) {
        // グリッドを構築
        gridRows = new ArrayList<String>();
        String emptyRow;
        // Stage 1 starts fully free; any other stage starts with the rightmost cell of row 0
        // blocked.
        if(((MatchingPuzzleActivity)activity).stage == 1) {
            gridRows.add("----");
            emptyRow = "----";
        } else {
            gridRows.add("--#");
            emptyRow = "---";
        }

        // Both rows share emptyRow; merging replaces a row with a new string, so the two rows
        // never affect each other.
        gridRows.add(emptyRow);
        gridRows.add(emptyRow);

        for(int k = 0; k < matchingPieces.size(); k++) {
            MatchingPiece piece = matchingPieces.get(k);

            if(piece.group == excludeGroup) {
                // グリッドに移動しようとしているピースは除外
            } else if((piece.gridCol != -1) && (piece.gridRow != -1)) {
                // グリッドの現在の配置情報を更新
                ArrayList<String> shape = shapeOf(piece);
                for(int i = 0; i < shape.size(); i++) {
                    // Builds the shape row shifted right by gridCol dashes and padded to cols; for
                    // example, "##" at column 1 of a 4-column board becomes "-##-".
                    String s = new String();
                    for(int j = 0; j < piece.gridCol; j++) {
                        s += "-";
                    }
                    s += shape.get(i);
                    for(int j = s.length(); j < cols; j++) {
                        s += "-";
                    }

                    // Depends on the placement having passed canPlace, which keeps gridRow plus
                    // the shape height within the rows.
                    String row = gridRows.get(piece.gridRow + i);
                    String merged = new String();
                    // Only the first cols characters are merged, as a cell-by-cell OR of the
                    // existing row and the shape row.
                    for(int j = 0; j < cols; j++) {
                        if((s.charAt(j) == '#') || (row.charAt(j) == '#')) {
                            merged += "#";
                        } else {
                            merged += "-";
                        }
                    }
                    gridRows.set(piece.gridRow + i, merged);
                }
            }
        }
    }

    /**
     * release sets rotated from the target angle, so a piece at 90 or 270 degrees occupies a
     * vertical pair of cells.
     */
    ArrayList<String> shapeOf(MatchingPiece p) {
        if(p.rotated) {
            return shapes.get(1);
        } else {
            return shapes.get(0);
        }
    }

    /**
     * Draws in list order, so later pieces cover earlier ones.
     */
    @Override
    public void onDraw(Canvas canvas) {
        for(int i = 0; i < matchingPieces.size(); i++) {
            MatchingPiece p = matchingPieces.get(i);
            Matrix m = new Matrix();
            // Moves the bitmap centre to the origin, rotates by angle, moves it back, then
            // translates to the piece position, so the piece turns about its own centre.
            m.postTranslate(-p.pivot.x / 2, -p.pivot.y / 2);
            m.postRotate(p.angle);
            m.postTranslate(p.pivot.x / 2, p.pivot.y / 2);
            m.postTranslate(p.position.x, p.position.y);
            canvas.drawBitmap(p.bitmap, m, null);
        }
    }

    /**
     * Checks whether the piece fits at newCol, newRow among the other pieces, using gridRows
     * rebuilt without the piece's own group. A column equal to cols or a row equal to rows is what
     * snapPiece leaves when no cell matched, and the first test rejects it.
     */
    boolean canPlace(MatchingPiece piece, int newCol, int newRow) {
        if((newCol >= cols) || (newRow >= rows)) return false;

        // グリッドを構築
        rebuildGrid(piece.group);

        // Height check below: a vertical piece at row 2 of a 3-row board would need rows 2 and 3,
        // and 2 + 2 > 3 rejects it.
        ArrayList<String> shape = shapeOf(piece);

        // 形状がフィールドからはみ出さないかチェック
        if(shape.size() + newRow > rows) return false;

        // ピースを置いているフィールドに重なるものがないかチェック
        for(int i = 0; i < shape.size(); i++) {
            String s = new String();
            for(int k = 0; k < newCol; k++) {
                s += "-";
            }
            s += shape.get(i);
            // Width check: a horizontal piece at column 2 on stage 0 gives "--##", which is 4
            // characters against 3 columns.
            if(s.length() > cols) return false;

            String row = gridRows.get(newRow + i);
            for(int j = 0; (j < cols) && (j < s.length()); j++) {
                // Any occupied or blocked cell under a '#' rejects the spot; on stage 0, a
                // horizontal piece at column 1, row 0 hits the blocked cell at column 2.
                if((s.charAt(j) == '#') && (row.charAt(j) != '-')) return false;
            }
        }

        return true;
    }

    // ピースが盤面にスナップできるかチェック
    boolean snapPiece(MatchingPiece moved) {
        // ピースが盤面から離れていれば配置を解除
        Point pt = moved.getPosition();
        // snapPiece returns true when the drop is accepted, either because the piece left the
        // board entirely (its cell is cleared) or because it snapped into a free spot. False means
        // the piece overlaps the board but cannot be placed, and release then clears its cell. The
        // local size is the piece's own size; the board's size is reached through this.size.
        Point size = moved.getSize();

        // These four tests detect a piece lying wholly outside the board on one side; such a drop
        // counts as an accepted free placement.
        if(pt.x > origin.x + this.size.x) {
            moved.gridCol = -1;
            moved.gridRow = -1;
            return true;
        }
        if(pt.y > origin.y + this.size.y) {
            moved.gridCol = -1;
            moved.gridRow = -1;
            return true;
        }
        if(pt.x + size.x < origin.x) {
            moved.gridCol = -1;
            moved.gridRow = -1;
            return true;
        }
        if(pt.y + size.y < origin.y) {
            moved.gridCol = -1;
            moved.gridRow = -1;
            return true;
        }

        // A piece that hangs over any board edge by half a cell or more is rejected rather than
        // snapped.
        if(pt.x < origin.x - cellWidth / 2) return false;
        if(pt.y < origin.y - cellHeight / 2) return false;
        if(pt.x + size.x >= origin.x + this.size.x + cellWidth / 2) return false;
        if(pt.y + size.y >= origin.y + this.size.y + cellHeight / 2) return false;
        // 移動先のグリッドの位置を計算（見つからなければ範囲外の値のまま）
        int newCol = cols;
        // cols and rows serve as the not-found values here, and canPlace rejects them.
        int newRow = rows;
        for(int i = 0; i < cols; i++) {
            int left = (int)(i * cellWidth + origin.x);
            // Picks the column whose left edge is within half a cell of the piece's left edge. For
            // example, with origin.x 100 and cellWidth 123, pt.x 170 misses column 0 (38.5 to
            // 161.5) and falls in column 1 (161.5 to 284.5), so x snaps to 223.
            if((pt.x > left - cellWidth / 2) && (pt.x <= left + cellWidth / 2)) {
                newCol = i;
                // The position is aligned here, before canPlace decides whether the spot is free.
                moved.setX(left);
                break;
            }
        }
        for(int i = 0; i < rows; i++) {
            int top = (int)(i * cellHeight + origin.y);
            if((pt.y > top - cellHeight / 2) && (pt.y <= top + cellHeight / 2)) {
                newRow = i;
                moved.setY(top);
                break;
            }
        }

        if(!canPlace(moved, newCol, newRow)) return false;
        moved.gridCol = newCol;
        moved.gridRow = newRow;
        this.postInvalidate();
        // The win check runs only after a successful snap, so pieces moved off the board never
        // trigger it.
        GameManager.getInstance().playSe(activity, 13);

        // 配置完了 →ゴールチェック
        if(isSolved()) {
            // 正解のとき
            activity.onStageClear();
        }

        return true;
    }

    // ピースのドラッグを終了したときの処理
    public void release(MatchingPiece moved) {
        // Called from MatchingPiece.onReleased; a piece that is still animating ignores the
        // release.
        if(moved.moving) {
            return;
        }

        // A release with no drag rotates the piece by 90 degrees. The rotated flag is set from the
        // target angle right away, so the snap below tests the new orientation. For example, angle
        // 90 gives a target of 180, and 180 % 180 is 0, so the piece becomes horizontal again.
        if(moved.tapping) {
            // まず回転するアニメーションを行う
            moved.targetAngle = moved.angle + 90;
            if((moved.targetAngle % 180) == 0) { // 0 or 180
                moved.rotated = false;
            } else {// 90 or 270
                moved.rotated = true;
            }
            this.finishPiece(moved, 1);
        }

        // Every release, tap or drag, tries to snap; when the snap fails, the piece is taken off
        // the grid.
        if(!snapPiece(moved)) {
            moved.gridCol = -1;
            moved.gridRow = -1;
        }
    }
}
