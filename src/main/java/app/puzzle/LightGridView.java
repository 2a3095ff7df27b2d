/*
 * Runs a grid puzzle of fifteen tiles in five rows of three, whose on/off state lives in board as
 * five three-character strings, with '#' for lit and '-' for dark. Releasing a tile looks up that
 * tile's pattern and flips every board cell the pattern marks. refresh then copies board back onto
 * the tiles' on flags, and the stage clears once every cell is lit. The constructor builds the
 * tiles, then the patterns, then board, because refresh reads both lights and board.
 */
package app.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

public class LightGridView extends PuzzleView {

	public class LightTile extends PuzzlePiece {
		LightGridView owner;
		/**
		 * Image drawn instead of bitmap while on is true; recycleBitmap releases it along with the
		 * base image.
		 */
		public Bitmap litBitmap = null;
		public boolean on = false;

		LightTile(LightGridView owner) {
			this.owner = owner;
		}

		@Override
		public void recycleBitmap() {
			super.recycleBitmap();
			if (litBitmap != null) {
				litBitmap.recycle();
				litBitmap = null;
			}
		}
		@Override
		public void onReleased(int x,int y) {
			super.onReleased(x, y);
			owner.toggleAround(this);
		}
	}

	public Point origin;
	public Point cellArea;
	float cellWidth;
	float cellHeight;
	private ArrayList<LightTile> lights = new ArrayList<LightTile>();
	// 構造
	private ArrayList<ArrayList<String>> patterns = new ArrayList<ArrayList<String>>();
	// 結果
	private ArrayList<String> board;

	public LightGridView(PuzzleActivity activity) {
		super(activity);
		{
			Point pImageOrigin = activity.getImageOrigin();
			origin = new Point(pImageOrigin.x + toPx(36), pImageOrigin.y
					+ toPx(30));
			cellArea = new Point(toPx(433), toPx(731));
			cellWidth = cellArea.x / 3.0f;
			cellHeight = cellArea.y / 5.0f;

			// Groups run from 1 to 15 in row-major order, so the tile at row j, column i gets
			// group 3*j+i+1 and sits at list index 3*j+i; toggleAround relies on this to pick its
			// pattern.
			int group = 1;
			for (int j = 0; j < 5; j++) {
				for (int i = 0; i < 3; i++) {
					LightTile light = new LightTile(this);
					light.group = group;
					// Each tile is raised by toPx(20), and its pivot height, passed to loadImage,
					// gets the same toPx(20) added, so the bottom of that span stays on the row
					// line.
					light.position = new Point((int) (origin.x + cellWidth * i),
							(int) (origin.y + cellHeight * j) - toPx(20));
					light.pivot = new Point((int) cellWidth, (int) cellHeight
							+ toPx(20));
					light.bitmap = loadImage("lightoff.png", light.pivot.x,
							light.pivot.y);
					light.litBitmap = loadImage("lightball.png",
							light.pivot.x, light.pivot.y);

					lights.add(light);
					group++;
				}
			}
		}
		{
			// One pattern per tile, in the same row-major order as lights. Each is five rows of
			// three characters matching board, and '#' marks a cell the tile flips. Example: the
			// first pattern flips the top-left cell, its right neighbour and the cell below it.
			ArrayList<String> pattern;

			pattern = new ArrayList<String>();
			pattern.add("## ");
			pattern.add("#  ");
			pattern.add("   ");
			pattern.add("   ");
			pattern.add("   ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("###");
			pattern.add(" # ");
			pattern.add("   ");
			pattern.add("   ");
			pattern.add("   ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add(" ##");
			pattern.add("  #");
			pattern.add("   ");
			pattern.add("   ");
			pattern.add("   ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("#  ");
			pattern.add("## ");
			pattern.add("#  ");
			pattern.add("   ");
			pattern.add("   ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add(" # ");
			pattern.add("###");
			pattern.add(" # ");
			pattern.add("   ");
			pattern.add("   ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("  #");
			pattern.add(" ##");
			pattern.add("  #");
			pattern.add("   ");
			pattern.add("   ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("#  ");
			pattern.add("#  ");
			pattern.add("###");
			pattern.add("#  ");
			pattern.add("#  ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("   ");
			pattern.add(" # ");
			pattern.add("###");
			pattern.add(" # ");
			pattern.add("   ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("  #");
			pattern.add("  #");
			pattern.add("###");
			pattern.add("  #");
			pattern.add("  #");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("   ");
			pattern.add("   ");
			pattern.add("#  ");
			pattern.add("## ");
			pattern.add("#  ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("   ");
			pattern.add("   ");
			pattern.add(" # ");
			pattern.add("###");
			pattern.add(" # ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("   ");
			pattern.add("   ");
			pattern.add("  #");
			pattern.add(" ##");
			pattern.add("  #");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("   ");
			pattern.add("   ");
			pattern.add("   ");
			pattern.add("#  ");
			pattern.add("## ");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("   ");
			pattern.add("   ");
			pattern.add("   ");
			pattern.add(" # ");
			pattern.add("###");
			patterns.add(pattern);

			pattern = new ArrayList<String>();
			pattern.add("   ");
			pattern.add("   ");
			pattern.add("   ");
			pattern.add("  #");
			pattern.add(" ##");
			patterns.add(pattern);
		}

		{
			// All five rows start dark, and refresh runs here so the tiles' on flags match board
			// before the first draw.
			board = new ArrayList<String>();
			for (int i = 0; i < 5; i++) {
				board.add("---");
			}
			refresh();
		}
	}

	private LightTile findLightAt(int x, int y) {
		for (int i = 0; i < lights.size(); i++) {
			LightTile light = lights.get(i);
			if (light.contains(x, y)) {
				return light;
			}
		}
		return null;
	}

	@Override
	public void detach() {
		for (int i = 0; i < lights.size(); i++) {
			LightTile light = lights.get(i);
			light.recycleBitmap();
		}
	}

	@Override
	public void pressPointer(int slot, int x, int y) {
		super.pressPointer(slot, x, y);
		LightTile light = findLightAt(x, y);
		if (light != null) {
			startDrag(light, slot, x, y);
		}
	}

	/**
	 * Solved only when all fifteen cells read '#'; the first cell that is not '#' returns false at
	 * once.
	 */
	boolean isSolved() {
		for (int j = 0; j < 5; j++) {
			String line = board.get(j);
			for (int i = 0; i < 3; i++) {
				if (line.charAt(i) != '#') {
					return false;
				}
			}
		}
		return true;
	}

	void refresh() {
		// board is the only source of state, and each tile's on flag is overwritten here, so any
		// change to board shows up only after this call.
		int index = 0;
		for (int j = 0; j < 5; j++) {
			String line = board.get(j);
			for (int i = 0; i < 3; i++) {
				LightTile light = lights.get(index);
				if (line.charAt(i) == '#') {
					light.on = true;
				} else {
					light.on = false;
				}
				index++;
			}
		}
		invalidate();
	}

	/**
	 * Returns the list position of the tile with this group, or -1 if no tile has it; with the
	 * constructor's numbering the result is the group minus one.
	 */
	int indexOfLight(int group) {
		for (int i = 0; i < lights.size(); i++) {
			LightTile light = lights.get(i);
			if (light.group == group) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int index = 0; index < lights.size(); index++) {
			LightTile light = lights.get(index);
			{
				Bitmap bitmap;
				if (light.on) {
					// Lit tiles show litBitmap instead of the dark image; both were loaded at the
					// same pivot size.
					bitmap = light.litBitmap;
				} else {
					bitmap = light.bitmap;
				}
				drawBitmap(canvas, bitmap, light.position.x, light.position.y);
			}
		}

	}

	// Flips every board cell that the light's pattern marks with '#'
	void toggleAround(LightTile light) {
		GameManager.getInstance().playSe(activity, 19);
		// The pattern is chosen by the tile's list position, so patterns and lights must stay in
		// the same order.
		ArrayList<String> pattern = patterns.get(indexOfLight(light.group));
		for (int j = 0; j < pattern.size(); j++) {
			String patternLine = pattern.get(j);
			String boardLine = board.get(j);
			String newLine = new String();
			for (int i = 0; i < 3; i++) {
				// The inner branches act as an exclusive-or: a marked cell is inverted, and an
				// unmarked cell keeps its value. Example: tile group 1 on an all-dark board turns
				// row 0 into "##-" and row 1 into "#--".
				if (patternLine.charAt(i) == '#') {
					if (boardLine.charAt(i) == '#') {
						newLine += "-";
					} else {
						newLine += "#";
					}
				} else {
					if (boardLine.charAt(i) == '#') {
						newLine += "#";
					} else {
						newLine += "-";
					}
				}
			}
			board.set(j, newLine);
		}

		refresh();
		// Checked after refresh, so the tiles already reflect the final board when the stage
		// clears.
		if (isSolved()) {
			activity.onStageClear();
		}
	}

}
