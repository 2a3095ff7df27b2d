/*
 * Runs a tilt minigame in which a ball and two stones sit on a 6x6 board with two fixed blocked
 * cells, and slideAll pushes all of them one way until none can move further. Each piece keeps its
 * cell in col and row. canPlace tests a cell against grid strings that rebuildGrid builds from the
 * blocked cells and the other pieces. syncPositions then turns cells into pixel targets, either
 * animating them through polling and canScroll or simply redrawing.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.graphics.Canvas;
import android.graphics.Point;

import app.puzzle.PuzzleView;

import java.util.ArrayList;

// ミニゲーム：傾けてブロックを動かすパズルのビュー
public class TiltBlockView extends PuzzleView {
    public Point origin;
    public Point size;
    /**
     * Pixel size of one cell: the board size divided by 6 with integer division.
     */
    public Point cellSize;

    private ArrayList<TiltPiece> tiltPieces;
    /**
     * Index 0 is the ball's single cell, index 1 the horizontal stone, and index 2 the vertical
     * stone.
     */
    private ArrayList<ArrayList<String>> shapes;
    public TiltPiece ball, stone1, stone2;
    /**
     * One string per board row, with '#' for a blocked or occupied cell; each rebuildGrid call
     * builds it again.
     */
    private ArrayList<String> grid;

    /**
     * A board piece whose cell is col and row; positionOf gives the pixel position that matches
     * that cell.
     */
    public class TiltPiece extends PuzzlePiece {
        public int col;
        public int row;
    }

    public TiltBlockView(TiltBlockActivity activity) {
        super(activity);

        Point pt = activity.getImageOrigin();
        origin = new Point(pt.x + toPx(17), pt.y + toPx(24));
        size = new Point(toPx(630), toPx(636));
        cellSize = new Point(size.x / 6, size.y / 6);

        tiltPieces = new ArrayList<TiltPiece>();
        ball = new TiltPiece();
        // The pivot is the piece's pixel size in cells and also scales its image: the ball is 1x1,
        // stone1 is two cells wide, and stone2 is two cells tall.
        ball.pivot = new Point(cellSize.x, cellSize.y);
        ball.bitmap = loadImage("tiltblock_ball.png", ball.pivot.x, ball.pivot.y);
        ball.group = 1;
        tiltPieces.add(ball);

        stone1 = new TiltPiece();
        stone1.pivot = new Point(cellSize.x * 2, cellSize.y);
        stone1.bitmap = loadImage("tiltblock_stone1.png", stone1.pivot.x, stone1.pivot.y);
        stone1.group = 2;
        tiltPieces.add(stone1);

        stone2 = new TiltPiece();
        stone2.pivot = new Point(cellSize.x, cellSize.y * 2);
        stone2.bitmap = loadImage("tiltblock_stone2.png", stone2.pivot.x, stone2.pivot.y);
        stone2.group = 3;
        tiltPieces.add(stone2);

        shapes = new ArrayList<ArrayList<String>>();

        ArrayList<String> shape = new ArrayList<String>();
        shape.add("#");
        shapes.add(shape);

        shape = new ArrayList<String>();
        shape.add("##");
        shapes.add(shape);

        shape = new ArrayList<String>();
        shape.add("#");
        shape.add("#");
        shapes.add(shape);

        placeStart();
    }

    /**
     * Top-left pixel of a cell; for example, column 2, row 1 is origin plus two cell widths across
     * and one cell height down.
     */
    private Point positionOf(int col, int row) {
        return new Point(origin.x + cellSize.x * col, origin.y + cellSize.y * row);
    }

    @Override
    public void detach() {
        super.detach();

        for(int i=0; i<tiltPieces.size(); i++) {
            tiltPieces.get(i).recycleBitmap();
        }
    }

    /**
     * Each call advances every piece with a step argument of 1 and redraws; the result is true
     * while any piece is still moving.
     */
    @Override
    public boolean canScroll() {
        boolean moving = false;
        for(int i = 0; i < tiltPieces.size(); i++) {
            if(tiltPieces.get(i).advance(1)) moving = true;
        }
        this.postInvalidate();
        return moving;
    }

    /**
     * Rebuilds grid from the empty board, whose cells at column 2, row 1 and column 3, row 4 are
     * always blocked, then adds every placed piece except excludeGroup.
     */
    void rebuildGrid(int excludeGroup) {
        // グリッドを構築
        grid = new ArrayList<String>();
        grid.add("------");
        grid.add("--#---");
        grid.add("------");
        grid.add("------");
        grid.add("---#--");
        grid.add("------");

        for(int k = 0; k < tiltPieces.size(); k++) {
            TiltPiece piece = tiltPieces.get(k);

            if(piece.group == excludeGroup) {
                // グリッドに移動しようとしているピースは除外
            } else if((piece.col != -1) && (piece.row != -1)) {
                // グリッドの現在の配置情報を更新
                ArrayList<String> shape = shapes.get(k);
                // The shape is taken by list index k, which matches group minus one only while
                // pieces are added in group order.
                for(int i = 0; i < shape.size(); i++) {
                    String s = new String();
                    for(int j = 0; j < piece.col; j++) {
                        s += "-";
                    }
                    s += shape.get(i);
                    for(int j = s.length(); j < 6; j++) {
                        s += "-";
                    }

                    String row = grid.get(piece.row + i);
                    String merged = new String();
                    for(int j = 0; j < 6; j++) {
                        if((s.charAt(j) == '#') || (row.charAt(j) == '#')) {
                            merged += "#";
                        } else {
                            merged += "-";
                        }
                    }
                    grid.set(piece.row + i, merged);
                }
            }
        }
    }

    /**
     * Sets each idle piece's target to its cell's pixel position. With polling, the pieces are
     * marked as moving and the activity starts polling so that canScroll animates them; without
     * it, only a redraw is requested. Pieces already moving keep their current target.
     */
    public void syncPositions(boolean polling) {
        boolean process = false;

        for(int i = 0; i < tiltPieces.size(); i++) {
            TiltPiece piece = tiltPieces.get(i);
            if(!piece.moving) {
                piece.target = positionOf(piece.col, piece.row);
                process = true;
                if(polling) { // スライドアニメを行う
                    piece.moving = true;
                } else { // 再描画のみ
                }
            }
        }

        if(process) {
            if(polling) {
                activity.startPolling(1L);
            } else {
                invalidate();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        for(int i = 0; i < tiltPieces.size(); i++) {
            TiltPiece p = tiltPieces.get(i);
            this.drawBitmap(canvas, p.bitmap, p.position.x, p.position.y);
        }
    }

    // shapes: 0=>ball, 1=>stone1, 2=>stone2
    boolean canPlace(TiltPiece piece, int newCol, int newRow) {
        // Negative cells are rejected because slideAll can step a piece past column or row 0.
        if(newCol < 0) return false;
        if(newRow < 0) return false;
        if(newCol >= 6) return false;
        if(newRow >= 6) return false;

        // グリッドを構築
        rebuildGrid(piece.group);

        ArrayList<String> shape = shapes.get(piece.group - 1);

        // 形状がフィールドからはみ出さないかチェック
        if(shape.size() + newRow > 6) return false;

        // ピースを置いているフィールドに重なるものがないかチェック
        for(int i = 0; i < shape.size(); i++) {
            String s = new String();
            for(int k = 0; k < newCol; k++) {
                s += "-";
            }
            s += shape.get(i);
            // Because padding happens before the length test, only a shape longer than the space
            // left trips it: a horizontal stone at column 5 gives "-----##", which is 7
            // characters.
            for(int j = s.length(); j < 6; j++) {
                s += "-";
            }
            if(s.length() > 6) return false;

            String row = grid.get(newRow + i);
            for(int j = 0; (j < 6) && (j < s.length()); j++) {
                // Only '#' cells count as collisions.
                if((s.charAt(j) == '#') && (row.charAt(j) == '#')) return false;
            }
        }
        return true;
    }

    // スライドさせるすべてのブロックを動かす
    public boolean slideAll(int dx, int dy) {
        // Makes repeated passes over all pieces, moving each one cell by dx, dy whenever canPlace
        // allows, until a pass moves nothing; a piece blocked by another can follow on a later
        // pass. From the start layout with dx -1 and dy 0, stone2 at column 0 blocks the ball,
        // stone1 moves to column 0, and the second pass moves nothing, so the result is true. dx
        // and dy must not both be 0, since every piece would then fit in place on every pass.
        boolean slid = false;

        while(true) {
            boolean moved = false;

            for(int i = 0; i < tiltPieces.size(); i++) {
                TiltPiece piece = tiltPieces.get(i);
                if(canPlace(piece, piece.col + dx, piece.row + dy)) {
                    piece.col += dx;
                    piece.row += dy;
                    moved = true;
                    slid = true;
                }
            }

            if(!moved) break;
        }

        return slid;
    }

    // 初期位置
    void placeStart() {
        // Sets the starting cells, places each piece directly at its cell's pixel position, and
        // redraws without animation.
        ball.col = 1; // 列
        ball.row = 3; // 行
        ball.position = positionOf(ball.col, ball.row);

        stone1.col = 1; // 列
        stone1.row = 5; // 行
        stone1.position = positionOf(stone1.col, stone1.row);

        stone2.col = 0; // 列
        stone2.row = 2; // 行
        stone2.position = positionOf(stone2.col, stone2.row);

        syncPositions(false);
    }
}
