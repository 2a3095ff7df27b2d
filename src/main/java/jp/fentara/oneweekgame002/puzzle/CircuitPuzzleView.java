/*
 * A touch-driven circuit puzzle on a 6-by-9 grid: pieces start in a sliding drawer, are dragged
 * onto the board, tapped to turn a quarter turn and snapped to cells, and submit checks every
 * piece's cell and angle against a per-stage answer. Touches enter through pressPointer, which
 * picks a CircuitBlock, the drawer, the submit button or a screw and passes it to startDrag; the
 * inner piece classes then call back into this view through retractDrawer, extendDrawer,
 * releasePiece, submit and onScrewTouched. Placement lives in gridX, gridY, placed and rotated on
 * each CircuitBlock, and buildGrid rebuilds a text grid from them whenever canPlaceAt or isSolved
 * needs it. initialize must run before drawing or touch handling because it creates every list and
 * piece; stage 3 gets no drawer and no pieces and is cleared by having all four screws pressed at
 * once.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.os.Vibrator;

import app.puzzle.PuzzleView;

import jp.fentara.oneweekgame002.GameManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CircuitPuzzleView extends PuzzleView
{
	/**
	 * Pixel size of the grid area, set in initialize; cellWidth and cellHeight are this split into
	 * 6 columns and 9 rows.
	 */
	public Point boardSize;
	/**
	 * Pixel top-left corner of the grid, offset from the activity's image origin; trySnap and the
	 * fixed blocks measure cells from here.
	 */
	public Point origin;
	
	/**
	 * Sliding tray for unplaced pieces. open tells whether it is extended, and restY keeps its
	 * closed y so retractDrawer can send it back.
	 */
	public class Drawer extends PuzzlePiece {
		CircuitPuzzleView board = null;
		
		public boolean open = false;
		/**
		 * Written by extendDrawer from the current y just before the drawer moves up, so it stays
		 * 0 until the first extend.
		 */
		public int restY = 0;
		
		@Override
		public void onMoved(int xdiff, int ydiff) {
			// Only unplaced pieces move, and only vertically, so the pieces sitting in the drawer
			// follow its drag while board pieces stay put.
			board.scrollPieces(xdiff, ydiff);
		}

		@Override
		public void onReleased(int x, int y) {
			// Every release toggles the drawer, whether or not the touch was dragged first.
			if (open) {
				board.retractDrawer();
			} else {
				board.extendDrawer();
			}
		}
	}
	
	/**
	 * Releasing the button runs submit, which checks the answer or shows the error toast.
	 */
	public class SubmitButton extends PuzzlePiece {
		CircuitPuzzleView board = null;
		
		@Override
		public void onReleased(int x, int y) {
			if (board != null) {
				board.submit();
			}
		}
	}
	
	/**
	 * pressed is set on press and cleared either two seconds after release by a timer or by
	 * onSettled; onScrewTouched reads all four flags on each press.
	 */
	public class Screw extends PuzzlePiece {
		CircuitPuzzleView board = null;
		boolean pressed = false;
		Timer timer = null;
		Handler handler = new Handler();
		
		@Override
		public void recycleBitmap() {
			// Cancels any pending clear so the delayed task does not run once the screw is
			// recycled.
			cancelTimer();
			super.recycleBitmap();
		}
		
		@Override
		public void onSettled() {
			pressed = false;
		}

		@Override
		public void onPressed(int x, int y) {
			// A new press cancels the clear left by the previous release, so pressing again inside
			// the two seconds keeps pressed true.
			cancelTimer();
			pressed = true;
			if (board != null) {
				board.onScrewTouched(this);
			}
		}

		@Override
		public void onReleased(int x, int y) {
			// The Timer thread is a daemon; its task posts through the Handler so pressed is
			// cleared on the thread that created the screw, not on the timer thread.
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							cancelTimer();
							pressed = false;
						}
					});
				}
			}, 2000);
		}
		
		/**
		 * Does nothing when no timer is pending; nulling the field lets repeated calls skip it.
		 */
		public void cancelTimer() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		
	}
	
	/**
	 * A movable circuit piece. gridX and gridY are -1 while it is on no cell, placed tells board
	 * (true) from drawer (false), and moved is true during a drag so onDraw lifts it above the
	 * drawer.
	 */
	public class CircuitBlock extends PuzzlePiece {
		CircuitPuzzleView board = null;
		/**
		 * Last pointer position seen; hasDragged moves the piece by the difference from it.
		 */
		public Point dragStart = null;
		/**
		 * Start position copied in initialize; reset uses it to compute the piece's slot in the
		 * drawer.
		 */
		public Point drawerOrigin = null;
		public int gridX = -1;
		public int gridY = -1;
		/**
		 * Set on press and cleared by the first real drag, so releasePiece can tell a tap from a
		 * drag.
		 */
		public boolean tapping = false;
		/**
		 * 0 for four-cell pieces (group below 20) and 1 for two-cell pieces; getShape uses it to
		 * pick a shape pair.
		 */
		public int shapeIndex = 0;
		public boolean placed = false;
		public boolean moved = false;
		
		@Override
		public void onSettled() {
			super.onSettled();
			// Clearing moved puts the piece back into its normal draw layer once it comes to rest.
			moved = false;
		}
		
		@Override
		public void onPressed(int x, int y) {
			super.onPressed(x, y);
			// Starts delta tracking at the press point; tapping stays true until hasDragged sees
			// movement.
			dragStart = new Point(x, y);
			tapping = true;
		}
		
		/**
		 * The first drag of a drawer piece marks it placed and closes the drawer. Dragging a
		 * placed piece over a resting drawer reopens it so the piece can be dropped in. The
		 * position moves by the pointer delta since the last call, and dragStart is reset so
		 * deltas do not add up. Clearing tapping marks the gesture as a drag, so release will not
		 * rotate the piece.
		 */
		@Override
		public boolean hasDragged(int x, int y) {
			// The base class decides whether the pointer has moved enough to count as a drag; if
			// not, the touch can still end as a tap.
			if (super.hasDragged(x, y)) {
				moved = true;
				if (!placed) {
					// remove from drawer, attach to pointer
					placed = true;
					board.retractDrawer();
				} else if (!this.board.drawer.moving && this.board.drawer.contains(x, y)) {
					board.extendDrawer();
				}
				this.position.x += (x - dragStart.x);
				this.position.y += (y - dragStart.y);
				CircuitPuzzleView.this.invalidate();
				dragStart.x = x;
				dragStart.y = y;
				tapping = false;
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public void onReleased(int x, int y) {
			super.onReleased(x, y);
			// Pieces exist only when a drawer does, so board.drawer is set here. The release
			// point, not the piece's position, decides whether the piece returns to the drawer.
			if (!board.drawer.contains(x, y)) {
				// released outside the drawer: the piece stays on the board
				placed = true;
			} else {
				placed = false;
			}
			// Cleared before releasePiece so the piece is drawn in its resting layer during any
			// snap or return movement.
			moved = false;
			board.releasePiece(this);
		}
		
		/**
		 * The piece goes back to its start offset below the drawer's current top. drawerOrigin was
		 * taken with the drawer closed, and restY holds the closed top once extendDrawer has run.
		 * A drawer piece can only be dragged while the drawer is open, so dy is the slot offset.
		 * For example, drawerOrigin.y 1900 with restY 1800 puts the piece 100 px under the drawer top.
		 */
		public void reset() {
			// move back to the drawer.
			int dy = drawerOrigin.y - board.drawer.restY;
			this.position.x = drawerOrigin.x;
			this.position.y = board.drawer.position.y + dy;
			// Setting angle and targetAngle to zero shows the piece unturned at once, and rotated
			// false selects its horizontal shape.
			this.targetAngle = 0;
			angle = 0;
			rotated = false;
		}
	}

	/**
	 * Floating-point cell size; trySnap and initialize cast it to int at each use.
	 */
	float cellWidth, cellHeight;
	private Drawer drawer = null;
	private SubmitButton button = null;
	/**
	 * Always four screws once initialize has run; onScrewTouched indexes them 0 to 3.
	 */
	private ArrayList<Screw> screws;
	/**
	 * Fixed board parts drawn from bitmaps; they are never touched, and their cells appear as
	 * letters in buildGrid.
	 */
	private ArrayList<PuzzlePiece> blocks;
	/**
	 * Movable pieces in draw order, last on top; findPieceAt moves a touched piece to the end.
	 */
	private ArrayList<CircuitBlock> pieces;
	/**
	 * Four cell patterns built in initialize: horizontal and vertical four-cell shapes, then
	 * horizontal and vertical two-cell shapes.
	 */
	private ArrayList<ArrayList<String>> shapes;
	/**
	 * Scratch grid of 9 rows of 6 characters, rebuilt by each buildGrid call; '-' marks a free
	 * cell.
	 */
	private ArrayList<String> gridRows;
	
	public CircuitPuzzleView(CircuitBlockActivity activity) {
		super(activity);
	}

	/**
	 * Searches from the front of the list, so where pieces overlap the earliest one in the list is
	 * picked, and it is then moved to the end to be drawn on top.
	 */
	private CircuitBlock findPieceAt(int x, int y) {
		for (int i = 0; i < pieces.size(); ++i) {
			CircuitBlock block = pieces.get(i);
			if (block.contains(x, y)) {
				// bring the piece to top.
				pieces.remove(i);
				pieces.add(block);
				return block;
			}
		}
		return null;
	}

	@Override
	public void detach() {
		// Releases the bitmaps of every part this view created.
		for (int i = 0; i < screws.size(); ++i) {
			screws.get(i).recycleBitmap();
		}
		for (int i = 0; i < blocks.size(); ++i) {
			blocks.get(i).recycleBitmap();
		}
		if (button != null) {
			button.recycleBitmap();
		}
		for (int i = 0; i < pieces.size(); ++i) {
			pieces.get(i).recycleBitmap();
		}

		if (drawer != null) {
			drawer.recycleBitmap();
		}
		for (int i = 0; i < pieces.size(); ++i) {
			pieces.get(i).recycleBitmap();
		}
	}
	
	@Override
	public void pressPointer(int id, int x, int y) {
		// Lets the base class record the pointer before this view decides which part, if any, to
		// drag.
		super.pressPointer(id, x, y);
		
		PuzzlePiece touchedPiece = null;
		// find a movable piece at (x, y)
		CircuitBlock block = findPieceAt(x, y);
		if (block != null) {
			// With the drawer closed only placed pieces move; with it open only pieces in the drawer.
			boolean placed = block.placed;
			boolean drawerOpened = drawer.open;
			if ((!drawerOpened && placed) || (drawerOpened && !placed)) {
				// Plays sound effect 10 and starts the drag; returning here keeps the drawer or
				// button under the piece from also taking this touch.
				GameManager.getInstance().playSe(this.activity, 10);
				startDrag(block, id, x, y);
				return;
			}
		}
		// A piece that cannot move in the current drawer state does not block the touch, so it
		// falls through to the drawer, button and screws.
		if (drawer != null && drawer.contains(x, y)) {
			touchedPiece = drawer;
		} else if (button != null && button.contains(x, y)) {
			touchedPiece = button;
		} else {
			// Only the first screw hit gets a drag, and the method returns even when no screw is
			// hit, so the startDrag below runs only for the drawer or the button.
			for (int i = 0; i < screws.size(); ++i) {
				Screw screw = screws.get(i);
				if (screw.contains(x, y)) {
					touchedPiece = screw;
					startDrag(touchedPiece, id, x, y);
					break;
				}
			}
			return;
		}
	    startDrag(touchedPiece, id, x, y);
	}

	@Override
	public boolean canScroll() {
		// Steps every piece by 5 and the drawer by 10 through advance, returning true if any of
		// them reported further movement; the view is redrawn on every call.
		boolean result = false;
		
		for (int i = 0; i < pieces.size(); ++i) {
			CircuitBlock piece = pieces.get(i);
			if (piece.advance(5)) {
				result = true;
			}
		}
		// Stage 3 has no drawer.
		if (drawer != null && drawer.advance(10)) {
			result = true;
		}
		
		postInvalidate();
		return result;
	}
	
	/**
	 * Fails as soon as any piece is still in the drawer. On stages 0 to 2 each listed group must
	 * sit at its answer cell with its answer angle, and some groups accept either of two opposite
	 * angles; for example, on stage 0 group 11 needs gridX 4, gridY 2 and angle 270. Groups not
	 * listed for a stage only need to be placed. Stage 3 has no pieces, so the loop ends with true
	 * and submit rejects that stage separately.
	 */
	boolean isSolved() {
		buildGrid(-1);
		for (int i = 0; i < pieces.size(); ++i) {
			CircuitBlock piece = pieces.get(i);
			if (!piece.placed) return false;
			
			if (((CircuitBlockActivity) activity).stage == 0) {
				switch (piece.group) {
					case 10:
						if (piece.gridX != 0 || piece.gridY != 3 || piece.angle != 0) {
							return false;
						}
						break;
					case 11:
						if (piece.gridX != 4 || piece.gridY != 2 || piece.angle != 270) {
							return false;
						}
						break;
					case 12:
						if (piece.gridX != 3 || piece.gridY != 5 || piece.angle != 90) {
							return false;
						}
						break;
					case 20:
						if (piece.gridX != 4 || piece.gridY != 8 || !(piece.angle == 0 || piece.angle == 180)) {
							return false;
						}
						break;
					case 21:
						if (piece.gridX != 1 || piece.gridY != 4 || piece.angle != 0) {
							return false;
				        }
				        break;
				}
				
			} else if (((CircuitBlockActivity) activity).stage == 1) {
				switch (piece.group) {
					case 10:
						if (piece.gridX != 0 || piece.gridY != 7 || piece.angle != 0) {
							return false;
						}
						break;
					case 11:
						if (piece.gridX != 4 || piece.gridY != 4 || piece.angle != 270) {
							return false;
						}
						break;
					case 12:
						if (piece.gridX != 0 || piece.gridY != 3 || piece.angle != 90) {
							return false;
						}
						break;
					case 13:
						if (piece.gridX != 2 || piece.gridY != 8 || piece.angle != 0) {
							return false;
						}
						break;
					case 14:
						if (piece.gridX != 5 || piece.gridY != 0 || !(piece.angle == 90 || piece.angle == 270)) {
							return false;
						}
						break;
					case 15:
						if (piece.gridX != 1 || piece.gridY != 3 || !(piece.angle == 0 || piece.angle == 180)) {
							return false;
						}
						break;
					case 20:
						if (piece.gridX != 1 || piece.gridY != 6 || !(piece.angle == 0 || piece.angle == 180)) {
							return false;
						}
						break;
					case 21:
						if (piece.gridX != 2 || piece.gridY != 5 || piece.angle != 0) {
							return false;
				        }
						break;
				}				
			} else if (((CircuitBlockActivity) activity).stage == 2) {
				switch (piece.group) {
					case 10:
						if (piece.gridX != 0 || piece.gridY != 4 || piece.angle != 270) {
							return false;
						}
						break;
					case 11:
						if (piece.gridX != 2 || piece.gridY != 7 || piece.angle != 0) {
							return false;
						}
						break;
					case 12:
						if (piece.gridX != 2 || piece.gridY != 1 || piece.angle != 90) {
							return false;
						}
						break;
					case 13:
						if (piece.gridX != 0 || piece.gridY != 0 || piece.angle != 90) {
							return false;
						}
						break;
					case 14:
						if (piece.gridX != 5 || piece.gridY != 0 || !(piece.angle == 90 || piece.angle == 270)) {
							return false;
						}
						break;
					case 15:
						if (piece.gridX != 2 || piece.gridY != 8 || !(piece.angle == 0 || piece.angle == 180)) {
							return false;
						}
						break;
					case 16:
						if (piece.gridX != 1 || piece.gridY != 5 || !(piece.angle == 270 || piece.angle == 90)) {
							return false;
						}
						break;
					case 17:
						if (piece.gridX != 4 || piece.gridY != 3 || piece.angle != 270) {
							return false;
						}
						break;						
					case 20:
						if (piece.gridX != 1 || piece.gridY != 0 || !(piece.angle == 0 || piece.angle == 180)) {
							return false;
						}
						break;
					case 21:
						if (piece.gridX != 2 || piece.gridY != 5 || piece.angle != 90) {
							return false;
						}
						break;
					case 22:
						if (piece.gridX != 3 || piece.gridY != 0 || piece.angle != 270) {
							return false;
						}
						break;
					case 23:
						if (piece.gridX != 5 || piece.gridY != 5 || !(piece.angle == 270 || piece.angle == 90)) {
							return false;
						}
						break;
				}				
			}
		}
		return true;
	}
	
	public void retractDrawer() {
		// Only an open, resting drawer retracts, so restY has already been set by extendDrawer
		// before it is used as the target.
		if (drawer.open && !drawer.moving) {
			drawer.target = new Point(drawer.position.x, drawer.restY);
			drawer.open = false;
			finishPiece(drawer, 1);
		}		
	}
	
	/**
	 * Draw order sets the layers: screws, fixed blocks, button, then resting board pieces, then
	 * the drawer, and last the drawer pieces and any piece being dragged, so the drawer covers
	 * board pieces but never its own contents or the dragged one.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < screws.size(); ++i) {
			PuzzlePiece screw = screws.get(i);
			Matrix matrix = new Matrix();
			matrix.postTranslate(screw.position.x, screw.position.y);
			canvas.drawBitmap(screw.bitmap, matrix, null);
		}
		for (int i = 0; i < blocks.size(); ++i) {
			PuzzlePiece block = blocks.get(i);
			Matrix matrix = new Matrix();
			matrix.postTranslate(block.position.x, block.position.y);
			canvas.drawBitmap(block.bitmap, matrix, null);
		}
		
		if (button != null) {
			Matrix matrix = new Matrix();
			matrix.postTranslate(button.position.x, button.position.y);
			canvas.drawBitmap(button.bitmap, matrix, null);
		}
		
		for (int i = 0; i < pieces.size(); ++i) {
			CircuitBlock block = pieces.get(i);
			if (block.placed && !block.moved) {
				Matrix matrix = new Matrix();
				// pivot holds the bitmap size, so translating by half of it, rotating and
				// translating back turns the piece about its centre; a 200 by 50 bitmap turns
				// about (100, 25) before being moved to position.
				matrix.postTranslate(-block.pivot.x / 2, -block.pivot.y / 2);
				matrix.postRotate(block.angle);
				matrix.postTranslate(block.pivot.x / 2, block.pivot.y / 2);
				matrix.postTranslate(block.position.x, block.position.y);
				canvas.drawBitmap(block.bitmap, matrix, null);
			}
		}

		if (drawer != null) {
			Matrix drawerMat = new Matrix();
			drawerMat.postTranslate(drawer.position.x, drawer.position.y);
			canvas.drawBitmap(drawer.bitmap, drawerMat, null);
		}
		for (int i = 0; i < pieces.size(); ++i) {
			CircuitBlock block = pieces.get(i);
			if (!block.placed || block.moved) {
				Matrix matrix = new Matrix();
				matrix.postTranslate(-block.pivot.x / 2, -block.pivot.y / 2);
				matrix.postRotate(block.angle);
				matrix.postTranslate(block.pivot.x / 2, block.pivot.y / 2);
				matrix.postTranslate(block.position.x, block.position.y);
				canvas.drawBitmap(block.bitmap, matrix, null);
			}
		}
	}
	
	/**
	 * Fixed cells first: '*' cells and the letters A, B and C, where A, B and C sit at column 3 of
	 * rows 4, 6 and 5, matching the fixed block positions set in initialize. B appears from stage
	 * 1 and C from stage 2. Then every placed piece with a cell, except those of the given group,
	 * is stamped in with '#'; group -1 matches no piece, so none is skipped. For example, shape
	 * "##" at gridX 2 becomes "--##--" and is merged into its row.
	 */
	void buildGrid(int group) {
		gridRows = new ArrayList<String>();
		gridRows.add("------");
		gridRows.add("-*----");
		gridRows.add("---*--");
		gridRows.add("------");
		gridRows.add("---A-*");
		if (((CircuitBlockActivity) activity).stage >= 2) {
			gridRows.add("---C--");
		} else {
			gridRows.add("------");
		}
		if (((CircuitBlockActivity) activity).stage >= 1) {
			gridRows.add("---B--");
		} else {
			gridRows.add("------");
		}
		gridRows.add("------");
		gridRows.add("*-----");
		
		for (int i = 0; i < pieces.size(); ++i) {
			CircuitBlock block = pieces.get(i);
			// Group numbers differ between pieces, so this skips only the piece being tested and
			// lets it be placed over its own old cells.
			if (block.group == group) continue;
			if (block.gridX == -1 || block.gridY == -1) continue;
			if (!block.placed) continue;
			ArrayList<String> lines = getShape(block);
			for (int j = 0; j < lines.size(); ++j) {
				String line = new String();
				for (int k = 0; k < block.gridX; ++k) {
					line += '-';
				}
				line += lines.get(j);
				for (int k = line.length(); k < 6; ++k) {
					line += '-';
				}
				
				// gridX and gridY are set only after canPlaceAt accepts the shape, so gridY + j
				// stays below 9 and each padded line is 6 characters.
				String strRow = gridRows.get(block.gridY + j);
				String newStrRow = new String();
				
				for (int k = 0; k < 6; ++k) {
					if (line.charAt(k) == '#' || strRow.charAt(k) == '#') {
						newStrRow += "#";
					} else {
						newStrRow += strRow.charAt(k);
					}
				}
				gridRows.set(block.gridY + j, newStrRow);
			}
		}
	}
	
	/**
	 * rotated picks the vertical shape of the pair, so a four-cell piece uses shape 1 and a
	 * two-cell piece shape 3 after an odd number of quarter turns.
	 */
	ArrayList<String> getShape(CircuitBlock block) {
		int shapeIndex = block.shapeIndex;
		boolean rotated = block.rotated;
		ArrayList<String> shape = null;
		
		if (shapeIndex == 0) {
			if (rotated) {
				shape = shapes.get(1);
			} else {
				shape = shapes.get(0);
			}
		} else {
			if (rotated) {
				shape = shapes.get(3);
			} else {
				shape = shapes.get(2);
			}
		}
		return shape;
	}
	
	void initialize(CircuitBlockActivity activity) {
		// load shapes and initial positions
		
		pieces = new ArrayList<CircuitBlock>();
		shapes = new ArrayList<ArrayList<String>>();
		
		Point p = activity.getImageOrigin();
		// The grid starts at a fixed design offset inside the activity's image, and each cell is
		// the board size divided into 6 columns and 9 rows.
		origin = new Point(p.x + toPx(63), p.y + toPx(61));
		boardSize = new Point(toPx(434), toPx(648));
		cellWidth = boardSize.x / 6.0f;
		cellHeight = boardSize.y / 9.0f;
		
		button = new SubmitButton();
		button.position = new Point(origin.x + fromDesign(194), origin.y + fromDesign(25));
		button.pivot = new Point(fromDesign(32), fromDesign(32));
		button.bitmap = loadImage("circuit_button.png", button.pivot.x, button.pivot.y);
		button.board = this;
		
		screws = new ArrayList<Screw>();
		Screw screw = new Screw();
		screw.group = 31;
		screw.position = new Point(p.x + fromDesign(42), p.y + fromDesign(41));
		screw.pivot = new Point(fromDesign(60), fromDesign(60));
		screw.bitmap = loadImage("circuit_screw.png", screw.pivot.x, screw.pivot.y);
		screw.board = this;
		screws.add(screw);

		screw = new Screw();
		screw.group = 32;
		screw.position = new Point(p.x + fromDesign(102), p.y + fromDesign(70));
		screw.pivot = new Point(fromDesign(60), fromDesign(60));
		screw.bitmap = loadImage("circuit_screw.png", screw.pivot.x, screw.pivot.y);
		screw.board = this;
		screws.add(screw);

		screw = new Screw();
		screw.group = 33;
		screw.position = new Point(p.x + fromDesign(162), p.y + fromDesign(130));
		screw.pivot = new Point(fromDesign(60), fromDesign(60));
		screw.bitmap = loadImage("circuit_screw.png", screw.pivot.x, screw.pivot.y);
		screw.board = this;
		screws.add(screw);

		screw = new Screw();
		screw.group = 34;
		screw.position = new Point(p.x + fromDesign(12), p.y + fromDesign(250));
		screw.pivot = new Point(fromDesign(60), fromDesign(60));
		screw.bitmap = loadImage("circuit_screw.png", screw.pivot.x, screw.pivot.y);
		screw.board = this;
		screws.add(screw);
		
		blocks = new ArrayList<PuzzlePiece>();
		
		PuzzlePiece block = new PuzzlePiece();
		block.group = 1;
		// The cast applies before the multiply, so a cellWidth of 72.33 gives 72 * 3 = 216 px from
		// origin.x.
		block.position = new Point(origin.x + (int)cellWidth * 3, origin.y + (int)cellHeight * 4);
		block.pivot = new Point((int)cellWidth, (int)cellHeight);
		block.bitmap = loadImage("circuitblock_a.png", block.pivot.x, block.pivot.y);
		blocks.add(block);
		
		if (((CircuitBlockActivity) this.activity).stage > 0) {
			block = new PuzzlePiece();
			block.group = 2;
			block.position = new Point(origin.x + (int)cellWidth * 3, origin.y + (int)cellHeight * 6);
			block.pivot = new Point((int)cellWidth, (int)cellHeight);
			block.bitmap = loadImage("circuitblock_b.png", block.pivot.x, block.pivot.y);
			blocks.add(block);
		}
		
		if (((CircuitBlockActivity) this.activity).stage > 1) {
			block = new PuzzlePiece();
			block.group = 3;
			block.position = new Point(origin.x + (int)cellWidth * 3, origin.y + (int)cellHeight * 5);
			block.pivot = new Point((int)cellWidth, (int)cellHeight);
			block.bitmap = loadImage("circuitblock_c.png", block.pivot.x, block.pivot.y);
			blocks.add(block);			
		}
		
		// if stage is not 3
		if (((CircuitBlockActivity) this.activity).stage != 3) {			
			drawer = new Drawer();
			drawer.pivot = new Point(fromDesign(320), fromDesign(325));
			// Centred horizontally with its top fromDesign(52) above the layout's bottom edge, so
			// only a strip shows while closed; the content layout must already have its size when
			// this runs.
			drawer.position = new Point((this.activity.contentLayout.getWidth() - drawer.pivot.x) / 2, this.activity.contentLayout.getHeight() - fromDesign(52));
			drawer.bitmap = loadImage("hikidashi.png", drawer.pivot.x, drawer.pivot.y);
			drawer.board = this;
			
			CircuitBlock drawerBlock = new CircuitBlock();
			drawerBlock.group = 10;
			drawerBlock.position = new Point(drawer.position.x + fromDesign(26), drawer.position.y + fromDesign(61));
			// Both sides are derived from cellWidth, so a four-cell piece is four cell widths long
			// and one cell width high.
			drawerBlock.pivot = new Point((int)(cellWidth * 4.0f), (int)cellWidth);
			drawerBlock.bitmap = loadImage("circuitblock_piece1.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
			this.pieces.add(drawerBlock);
			
			drawerBlock = new CircuitBlock();
			drawerBlock.group = 11;
			drawerBlock.position = new Point(drawer.position.x + fromDesign(26), drawer.position.y + fromDesign(111));
			drawerBlock.pivot = new Point((int)(cellWidth * 4.0f), (int)cellWidth);
			drawerBlock.bitmap = loadImage("circuitblock_piece2.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
			this.pieces.add(drawerBlock);

			drawerBlock = new CircuitBlock();
			drawerBlock.group = 12;
			drawerBlock.position = new Point(drawer.position.x + fromDesign(165), drawer.position.y + fromDesign(61));
			drawerBlock.pivot = new Point((int)(cellWidth * 4.0f), (int)cellWidth);
			drawerBlock.bitmap = loadImage("circuitblock_piece3.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
			this.pieces.add(drawerBlock);
			
			drawerBlock = new CircuitBlock();
			drawerBlock.group = 20;
			drawerBlock.position = new Point(drawer.position.x + fromDesign(166), drawer.position.y + fromDesign(111));
			drawerBlock.pivot = new Point((int)(cellWidth * 2.0f), (int)cellWidth);
			drawerBlock.bitmap = loadImage("circuitblock_piece4.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
			this.pieces.add(drawerBlock);

			drawerBlock = new CircuitBlock();
			drawerBlock.group = 21;
			drawerBlock.position = new Point(drawer.position.x + fromDesign(239), drawer.position.y + fromDesign(111));
			drawerBlock.pivot = new Point((int)(cellWidth * 2.0f), (int)cellWidth);
			drawerBlock.bitmap = loadImage("circuitblock_piece5.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
			this.pieces.add(drawerBlock);
			
			// Stage 0 gets five pieces, stage 1 adds three more for eight, and stage 2 adds four
			// more for twelve, matching the groups isSolved checks.
			if (((CircuitBlockActivity) this.activity).stage > 0) {
				drawerBlock = new CircuitBlock();
				drawerBlock.group = 13;
				drawerBlock.position = new Point(drawer.position.x + fromDesign(26), drawer.position.y + fromDesign(160));
				drawerBlock.pivot = new Point((int)(cellWidth * 4.0f), (int)cellWidth);
				drawerBlock.bitmap = loadImage("circuitblock_piece6.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
				this.pieces.add(drawerBlock);

				drawerBlock = new CircuitBlock();
				drawerBlock.group = 14;
				drawerBlock.position = new Point(drawer.position.x + fromDesign(168), drawer.position.y + fromDesign(160));
				drawerBlock.pivot = new Point((int)(cellWidth * 4.0f), (int)cellWidth);
				drawerBlock.bitmap = loadImage("circuitblock_piece7.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
				this.pieces.add(drawerBlock);

				drawerBlock = new CircuitBlock();
				drawerBlock.group = 15;
				drawerBlock.position = new Point(drawer.position.x + fromDesign(26), drawer.position.y + fromDesign(210));
				drawerBlock.pivot = new Point((int)(cellWidth * 4.0f), (int)cellWidth);
				drawerBlock.bitmap = loadImage("circuitblock_piece8.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
				this.pieces.add(drawerBlock);			
			}
			
			if (((CircuitBlockActivity) this.activity).stage > 1) {						
				drawerBlock = new CircuitBlock();
				drawerBlock.group = 16;
				drawerBlock.position = new Point(drawer.position.x + fromDesign(167), drawer.position.y + fromDesign(210));
				drawerBlock.pivot = new Point((int)(cellWidth * 4.0f), (int)cellWidth);
				drawerBlock.bitmap = loadImage("circuitblock_piece11.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
				this.pieces.add(drawerBlock);
				
				drawerBlock = new CircuitBlock();
				drawerBlock.group = 17;
				drawerBlock.position = new Point(drawer.position.x + fromDesign(26), drawer.position.y + fromDesign(259));
				drawerBlock.pivot = new Point((int)(cellWidth * 4.0f), (int)cellWidth);
				drawerBlock.bitmap = loadImage("circuitblock_piece12.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
				this.pieces.add(drawerBlock);
				
				drawerBlock = new CircuitBlock();
				drawerBlock.group = 22;
				drawerBlock.position = new Point(drawer.position.x + fromDesign(166), drawer.position.y + fromDesign(259));
				drawerBlock.pivot = new Point((int)(cellWidth * 2.0f), (int)cellWidth);
				drawerBlock.bitmap = loadImage("circuitblock_piece9.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
				this.pieces.add(drawerBlock);
				
				drawerBlock = new CircuitBlock();
				drawerBlock.group = 23;
				drawerBlock.position = new Point(drawer.position.x + fromDesign(238), drawer.position.y + fromDesign(259));
				drawerBlock.pivot = new Point((int)(cellWidth * 2.0f), (int)cellWidth);
				drawerBlock.bitmap = loadImage("circuitblock_piece10.png", drawerBlock.pivot.x, drawerBlock.pivot.y);
				this.pieces.add(drawerBlock);
			}
			
			// shape 0: 1x4
			ArrayList<String> shape = new ArrayList<String>();
			shape.add("####");
			shapes.add(shape);
			
			// shape 1: 4x1
			shape = new ArrayList<String>();
			shape.add("#");
			shape.add("#");
			shape.add("#");
			shape.add("#");
			shapes.add(shape);
			
			// shape 2: 1x2
			shape = new ArrayList<String>();
			shape.add("##");
			shapes.add(shape);
			
			// shape 3: 2x1
			shape = new ArrayList<String>();
			shape.add("#");
			shape.add("#");
			shapes.add(shape);
			
			// Every piece starts off the grid and unrotated, with its current position saved as
			// the drawer slot reset returns to.
			for (int i = 0; i < this.pieces.size(); ++i) {
				CircuitBlock piece = this.pieces.get(i);
				piece.gridX = -1;
				piece.gridY = -1;
				piece.rotated = false;
				piece.board = this;
				piece.drawerOrigin = new Point(piece.position.x, piece.position.y);
				if (piece.group < 20) {
					piece.shapeIndex = 0;
				} else {
					piece.shapeIndex = 1;
				}
			}
		}
	}
	
	/**
	 * Rejects a cell past column 5 or row 8, which also covers the 6 or 9 trySnap passes when no
	 * column or row matched. The grid is rebuilt without this piece, and the shape must stay
	 * inside the 6 by 9 grid and cover only '-' cells; for example, a vertical four-cell shape at
	 * row 6 needs rows 6 to 9 and is refused.
	 */
	boolean canPlaceAt(CircuitBlock piece, int x, int y) {
		if (x >= 6 || y >= 9) return false;
		// check overlappings with other pieces.
		buildGrid(piece.group);
		
		ArrayList<String> lines = getShape(piece);
		if (lines.size() + y > 9) {
			return false;
		}
		
		for (int i = 0; i < lines.size(); ++i) {
			String shapeLine = new String();
			for (int j = 0; j < x; ++j) {
				shapeLine += "-";
			}
			shapeLine += lines.get(i);
			
			// check if line length is greater than 6
			if (shapeLine.length() > 6) return false;
			String strRow = gridRows.get(y + i);
			for (int j = 0; j < 6 && j < shapeLine.length(); ++j) {
				if (shapeLine.charAt(j) == '#' && strRow.charAt(j) != '-') {
					return false;
				}				
			}
		}
		return true;
	}
	
	/**
	 * Only the vertical delta is applied, and placed pieces are skipped so the board stays still
	 * while the drawer is dragged.
	 */
	public void scrollPieces(int xdiff, int ydiff) {
		for (int i = 0; i < pieces.size(); ++i) {
			CircuitBlock piece = pieces.get(i);
			
			if (!piece.placed) {
				piece.position.y += ydiff;
			}
		}
	}
	
	/**
	 * Returns true with gridX and gridY at -1 when the piece lies wholly off the board, and false
	 * when it hangs over an edge by more than half a cell. Otherwise it picks the column and row
	 * whose edge is within half a cell of the piece's top-left corner, aligns the piece there, and
	 * returns whether canPlaceAt accepts that cell.
	 */
	boolean trySnap(CircuitBlock piece) {
		Point pos = piece.getPosition();
		Point size = piece.getSize();
		int x, y;
				
		// entirely off the board: not placed on the grid
		if (	pos.x > origin.x + boardSize.x ||
				pos.y > origin.y + boardSize.y ||
				pos.x + size.x < origin.x ||
				pos.y + size.y < origin.y) {
			piece.gridX = -1;
			piece.gridY = -1;
			return true;
		}
		
		// overlapping the board edge by more than half a cell
		if (	pos.x < origin.x - cellWidth / 2 ||
				pos.y < origin.y - cellHeight / 2 ||
				pos.x + size.x >= origin.x + boardSize.x + cellWidth / 2 ||
				pos.y + size.y >= origin.y + boardSize.y + cellHeight / 2) {
			return false;
		}
		
		// With origin.x 100 and cellWidth 72, pos.x 150 misses column 0's range (64, 136] and
		// falls in column 1's range (136, 208], so the piece moves to x 172.
		for (x = 0; x < 6; ++x) {
			int pixx = (int) (x * cellWidth + origin.x);			
			if (pos.x > pixx - cellWidth / 2 && pos.x <= pixx + cellWidth / 2) {
				piece.setX(pixx);
				break;
			}
		}
		for (y = 0; y < 9; ++y) {
			int pixy = (int) (y * cellHeight + origin.y);			
			if (pos.y > pixy - cellHeight / 2 && pos.y <= pixy + cellHeight / 2) {
				piece.setY(pixy);
				break;
			}
		}
		
		// The piece has already been moved onto the cell lines, so it stays aligned even when this
		// check refuses the cell.
		if (canPlaceAt(piece, x, y)) {
			piece.gridX = x;
			piece.gridY = y;
			
			this.postInvalidate();
			GameManager.getInstance().playSe(activity, 13);
			return true;
		}
		return false;
	}

	public void submit() {
		// Stage 3 is cleared only through the screws, so its submit always shows the error toast.
		if (((CircuitBlockActivity) activity).stage == 3 || !isSolved()) {
			activity.showErrorToast();
			return;
		}
		activity.onStageClear();
	}
	
	public void releasePiece(CircuitBlock block) {
		// A release during the piece's own movement is ignored.
		if (block.moving) return;
		if (block.placed) {
			// tapping is still true only when hasDragged never moved the piece, so a tap on a
			// placed piece turns it a quarter turn instead. rotated is true for odd quarter turns
			// and selects the vertical shape in getShape. For example, angle 90 gives targetAngle
			// 180 and rotated false.
			if (block.tapping) {
				block.targetAngle = block.angle + 90;
				if (block.targetAngle % 180 == 0) {
					block.rotated = false;
				} else {
					block.rotated = true;
				}
				finishPiece(block, 1);
			}
			// After a tap turn the new orientation is checked at the current spot; if it does not
			// fit, the piece stays where it is but loses its grid cell, and isSolved will then
			// fail on it.
			if (!trySnap(block)) {
				block.gridX = -1;
				block.gridY = -1;
			} else {
				GameManager.getInstance().playSe(activity, 13);
			}
		} else {
			// return to drawer
			block.gridX = -1;
			block.gridY = -1;
			block.reset();
			finishPiece(block, 1);
		}
	}

	void onScrewTouched(Screw screw) {
		((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(35);
		if (((CircuitBlockActivity) activity).stage == 3) {			
			boolean solved = true;
			// The stage clears when all four pressed flags are true at the moment of a press; a
			// flag is cleared two seconds after its screw is released.
			for (int i = 0; i < 4; ++i) {
				if (!screws.get(i).pressed) {
					solved = false;
				}
			}
			if (solved) {
				activity.onStageClear();
			}
		}
	}
	
	public void extendDrawer() {
		// Only a closed, resting drawer extends. Its closed y is saved first, then it targets the
		// layout height minus its own height so the whole tray shows; a 1920 px layout and a 650
		// px tray give a target y of 1270.
		if (!drawer.open && !drawer.moving) {
			drawer.restY = drawer.position.y;
			drawer.target = new Point(drawer.position.x, this.activity.contentLayout.getHeight() - drawer.pivot.y);
			drawer.open = true;
			finishPiece(drawer, 1);
		}
	}
}
