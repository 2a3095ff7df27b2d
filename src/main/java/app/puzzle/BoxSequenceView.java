/*
 * Runs a press-order puzzle in which three boxes in columns and a check button share one step
 * counter and a match flag. Releasing a box advances the counter and clears the flag if the box's
 * group differs from the expected entry in sequenceOrder. Releasing the button clears the stage
 * only after exactly seven presses with no mismatch; otherwise it shows an error and resets both
 * values so the player starts over.
 */
package app.puzzle;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import java.util.ArrayList;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzlePiece;

public class BoxSequenceView extends PuzzleView {

	public class SequenceBox extends PuzzlePiece {
		BoxSequenceView owner;

		SequenceBox(BoxSequenceView owner) {
			this.owner = owner;
		}

		@Override
		public void onReleased(int x, int y) {
			super.onReleased(x, y);
			// Every release counts as a press, matching or not, because onBoxPressed always
			// increments step.
			owner.onBoxPressed(this);
		}
	}
	
	public class CheckButton extends PuzzlePiece {
		BoxSequenceView owner = null;
		
		@Override
		public void onReleased(int x, int y) {
			if(owner!=null) {
				// A button with no owner ignores releases; the view's constructor sets owner so
				// the check runs.
				owner.checkResult();
			}
		}
	}
	
	// Box groups that have to be pressed, in this order, before the button
	static int sequenceOrder[] = new int[]{1,1,2,2,2,2,2};
	
	public Point origin;
	public Point boxArea;
	float stepWidth;
	private CheckButton checkButton = null;
	/**
	 * Number of box presses since the last reset; it can grow past 7, which checkResult treats as
	 * failure.
	 */
	int step = 0;
	boolean sequenceOk = true;
	private ArrayList<SequenceBox> boxes = new ArrayList<SequenceBox>();

	public BoxSequenceView(PuzzleActivity activity) {
		super(activity);

		Point pImageOrigin = activity.getImageOrigin();
		origin = new Point(pImageOrigin.x+toPx(41), pImageOrigin.y+toPx(62));
		
		boxArea = new Point(toPx(605),toPx(177));
		// Splits the box area into three equal columns, one per box; the pivot x, also passed to
		// loadImage, is a column minus toPx(26), so neighbouring boxes leave a gap.
		stepWidth = boxArea.x/3.0f;

		checkButton = new CheckButton();
		checkButton.position = new Point(pImageOrigin.x+toPx(207), pImageOrigin.y+toPx(289));
		checkButton.pivot = new Point(toPx(256), toPx(94));
		checkButton.bitmap = loadImage("dontbtn.png",
				checkButton.pivot.x,checkButton.pivot.y);
		checkButton.owner = this;
		
		SequenceBox box;
		
		box = new SequenceBox(this);
		box.group = 1;
		box.position = new Point((int)(origin.x+stepWidth* 0), origin.y);
		box.pivot = new Point((int)stepWidth - toPx(26), boxArea.y);
		box.bitmap = loadImage("boxbtn01.png",
				box.pivot.x, box.pivot.y);
		boxes.add(box);
		
		box = new SequenceBox(this);
		box.group = 2;
		box.position = new Point((int)(origin.x+stepWidth* 1), origin.y);
		box.pivot = new Point((int)stepWidth - toPx(26), boxArea.y);
		box.bitmap = loadImage("boxbtn02.png",
				box.pivot.x, box.pivot.y);
		boxes.add(box);
		
		box = new SequenceBox(this);
		box.group = 3;
		box.position = new Point((int)(origin.x+stepWidth* 2), origin.y);
		box.pivot = new Point((int)stepWidth - toPx(26), boxArea.y);
		box.bitmap = loadImage("boxbtn03.png",
				box.pivot.x, box.pivot.y);
		boxes.add(box);

	}

	private SequenceBox findBoxAt(int x, int y) {
		for(int i=0;i<boxes.size();i++) {
			SequenceBox box = boxes.get(i);
			if(box.contains(x, y)) {
				return box;
			}
		}
		return null;
	}

	@Override
	public void detach() {
		if(checkButton!=null) {
			checkButton.recycleBitmap();
		}
		for(int i=0;i<boxes.size();i++) {
			SequenceBox box = boxes.get(i);
			box.recycleBitmap();
		}
	}

	@Override
	public void pressPointer(int slot, int x, int y) {
		super.pressPointer(slot, x, y);
		
		SequenceBox box = findBoxAt(x, y);
		if (box != null) {
			startDrag(box, slot, x, y);
		}
		
		// Checked separately from the boxes, so a point inside both a box and the button would
		// start a drag on each.
		if(checkButton!=null) {
			if(checkButton.contains(x, y)) {
				startDrag(checkButton, slot, x, y);
			}
		}

	}

	public void reset() {
		step = 0;
		sequenceOk = true;
		postInvalidate();
	}

	public void checkResult() {
		// Both conditions are needed: sequenceOk alone would accept a correct but incomplete run,
		// such as two presses of group 1.
		if (step == 7 && sequenceOk) {
			activity.onStageClear();
		} else {
			activity.showErrorToast();
			reset();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(checkButton!=null) {
			Matrix matrix = new Matrix();
			matrix.postTranslate(checkButton.position.x, checkButton.position.y);
			canvas.drawBitmap(checkButton.bitmap, matrix, null);
		}
		for(int i=0;i<boxes.size();i++) {
			SequenceBox box = boxes.get(i);
			drawBitmap(canvas,box.bitmap, box.position.x, box.position.y);
		}
	}

	void onBoxPressed(SequenceBox box) {
		GameManager.getInstance().playSe(activity, 19);
		// The step < 7 guard keeps the sequenceOrder lookup in range, so an eighth press falls to
		// the else branch. Group 3 never appears in the order, so pressing that box always spoils
		// the run. Example: pressing groups 1,1,2,2,2,2,2 leaves sequenceOk true and step at 7.
		if (step < 7 && sequenceOrder[step] == box.group) {

		} else {
			sequenceOk = false;
		}
		step++;
		postInvalidate();
	}

}
