/*
 * Draws a four-digit combination lock over a door board image. Each digit is an ImageView at a
 * fixed board offset, and lifting a finger above or below a digit steps it up or down with
 * wrap-around. The OK button clears only when the digits read 1, 2, 2, 5, recording a day-1 event
 * and saving first. Digit bitmaps are reloaded from assets on each change with the old one
 * recycled, and onDestroy releases every view and bitmap.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.view.ViewGroup.LayoutParams;

import java.io.IOException;
import java.io.InputStream;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.R;

public class DoorDiningActivity extends PuzzleActivity {
	/**
	 * Slots 0 to 3 hold the digits from left to right, and each view is paired with the bitmap it
	 * shows.
	 */
	private Bitmap[] numberBitmaps = new Bitmap[4];
	private ImageView[] numberViews = new ImageView[4];

	private Bitmap okBitmap = null;
	private ImageButton okButton = null;
	
	/**
	 * Dividing an offset by this ratio multiplies it by 2.4, so 20 becomes 48 board pixels before
	 * displayScale is applied.
	 */
	double ratio = 640.0 / 1536;
	/**
	 * Each digit stays in 0 to 9 through its setter and starts at 0, matching the number0 image
	 * loaded at setup.
	 */
	int firstDigit = 0;
	int secondDigit = 0;
	int thirdDigit = 0;
	int fourthDigit = 0;
	
	@Override
	public int getClearId() {
		return 1001;
	}
	
	@Override
	public boolean isCandyEnabled() {
		return true;
	}
	
	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();
		manager.day1Events.add(Day1Event.clearDinning);
		manager.save();
		super.onStageClear();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle);
		contentLayout = (RelativeLayout)findViewById(R.id.puzzle_view);
	}
	
	@Override
	protected void onDestroy() {
		// A slot with no view, as when decoding ran out of memory at setup, is skipped. Views are
		// detached and emptied before their bitmaps are recycled, and all of this happens before
		// the base onDestroy.
		for(int index=0; index<4; index++) {
			if(numberViews[index] != null) {
				contentLayout.removeView(numberViews[index]);
				numberViews[index].setImageDrawable(null);
				numberViews[index] = null;
				
				numberBitmaps[index].recycle();
				numberBitmaps[index] = null;
			}
		}
		if(okButton != null) {
			contentLayout.removeView(okButton);
			okButton.setImageDrawable(null);
			okButton = null;
			
			okBitmap.recycle();
			okBitmap = null;
		}

		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void setupBoard() {
		loadBoardImage("doorDinning.png", LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		boardImageView.setOnTouchListener(this);
		addNumberView(0);
		addNumberView(1);
		addNumberView(2);
		addNumberView(3);
		addOkButton();
	}
	
	private void addNumberView(final int index) {
		// Every digit sits 374.4 board pixels below the image origin and 48, 225.6, 403.2 or 580.8
		// across. With displayScale 0.5, digit 1 lands 112.8 right of and 187.2 below the origin.
		double left = imageOrigin.x;
		double top = imageOrigin.y;
		
		try (InputStream in = getAssets().open("gamedata/image/puzzle/number0.png")) {
			numberBitmaps[index] = BitmapFactory.decodeStream(in, null, decodeOptions);
		} catch (OutOfMemoryError oom) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		numberViews[index] = new ImageView(this);
		numberViews[index].setImageBitmap(numberBitmaps[index]);
		numberViews[index].setScaleType(ScaleType.FIT_START);

		switch(index) {
		case 0:
			left += 20 / ratio * displayScale;
			top += 156 / ratio * displayScale;
			break;
		case 1:
			left += 94 / ratio * displayScale;
			top += 156 / ratio * displayScale;
			break;
		case 2:
			left += 168 / ratio * displayScale;
			top += 156 / ratio * displayScale;
			break;
		case 3:
			left += 242 / ratio * displayScale;
			top += 156 / ratio * displayScale;
			break;
		}
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int)(numberBitmaps[index].getWidth() * displayScale),
				(int)(numberBitmaps[index].getHeight() * displayScale));
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		layoutParams.setMargins((int)left, (int)top, 0, 0);
		// Inserting one place before the board image puts the digit earlier in drawing order,
		// beneath the board. If the board is first or absent, the index is clamped to 0.
		int boardIndex = contentLayout.indexOfChild(boardImageView) - 1;
		if(boardIndex < 0) boardIndex = 0;
		contentLayout.addView(numberViews[index], boardIndex, layoutParams);
	}

	
	private void addOkButton() {
		try (InputStream in = getAssets().open("gamedata/image/puzzle/keybtn_ok.png")) {
			okBitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
		} catch (OutOfMemoryError oom) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		okButton = new ImageButton(this);
		okButton.setBackgroundDrawable(new BitmapDrawable(okBitmap));
		okButton.setScaleType(ScaleType.FIT_START);
		
		// The cast applies before halving, so centring uses integer division: a width of 1080, a
		// bitmap of 200 and a scale of 1.5 give (1080 - 300) / 2 = 390.
		double left = (int)(contentLayout.getWidth()-okBitmap.getWidth()*displayScale)/2;
		// 300/ratio is 720 board pixels, so the button sits 720 × displayScale below the image
		// origin.
		double top = imageOrigin.y + 300/ratio * displayScale;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int)(okBitmap.getWidth() * displayScale),
				(int)(okBitmap.getHeight() * displayScale));
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		layoutParams.setMargins((int)left, (int)top, 0, 0);
		okButton.setLayoutParams(layoutParams);
		contentLayout.addView(okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(firstDigit==1 && secondDigit==2 && thirdDigit==2 && fourthDigit==5) {
					onStageClear();
				} else {
					showErrorToast();
				}
			}
		});
	}

    /** Up and down touch areas of each digit, in board image pixels. */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
		// Touch points are scaled back by displayScale, and only the finger lift acts. In each
		// column, y from 232 to 353 adds one and y from 572 to 695 subtracts one; the columns span
		// x 38–194, 216–371, 395–549 and 572–727, so a lift at (100, 300) raises the first digit.
		// Every event is consumed.
		if(v==boardImageView) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				int touchX = (int)(event.getX() / displayScale);
				int touchY = (int)(event.getY() / displayScale);
				if(touchX > 37 && touchY > 231 && touchX < 195 && touchY < 354) {
					setFirstDigit(firstDigit+1);
				} else if(touchX > 37 && touchY > 571 && touchX < 195 && touchY < 696) {
					setFirstDigit(firstDigit-1);
				} else if(touchX > 215 && touchY > 231 && touchX < 372 && touchY < 354) {
					setSecondDigit(secondDigit+1);
				} else if(touchX > 215 && touchY > 571 && touchX < 372 && touchY < 696) {
					setSecondDigit(secondDigit-1);
				}else if(touchX > 394 && touchY > 231 && touchX < 550 && touchY < 354) {
					setThirdDigit(thirdDigit+1);
				} else if(touchX > 394 && touchY > 571 && touchX < 550 && touchY < 696) {
					setThirdDigit(thirdDigit-1);
				}else if(touchX > 571 && touchY > 231 && touchX < 728 && touchY < 354) {
					setFourthDigit(fourthDigit+1);
				} else if(touchX > 571 && touchY > 571 && touchX < 728 && touchY < 696) {
					setFourthDigit(fourthDigit-1);
				}
			}
			return true;
		}
		return true;
    }
    
    void setFirstDigit(int value) {
    	// Values wrap, so 9 + 1 becomes 0 and 0 - 1 becomes 9; the other three setters apply the
    	// same rule to their own slot.
    	if(value < 0) value = 9;
    	if(value > 9) value = 0;
    	firstDigit = value;
    	updateDigitImage(0, value);
    }
    
    void setSecondDigit(int value) {
    	if(value < 0) value = 9;
    	if(value > 9) value = 0;
    	secondDigit = value;
    	updateDigitImage(1, value);
    }
    
    void setThirdDigit(int value) {
    	if(value < 0) value = 9;
    	if(value > 9) value = 0;
    	thirdDigit = value;
    	updateDigitImage(2, value);
    }
    
    void setFourthDigit(int value) {
    	if(value < 0) value = 9;
    	if(value > 9) value = 0;
    	fourthDigit = value;
    	updateDigitImage(3, value);
    }
    
    void updateDigitImage(int index, int value) {
    	// The view is emptied before the old bitmap is recycled, so it never draws a recycled
    	// bitmap; value 7 loads number7.png. If decoding runs out of memory, the view is left
    	// empty.
    	GameManager.getInstance().playSe(this, 19);
		try {
			numberViews[index].setImageDrawable(null);
			numberBitmaps[index].recycle();
			String filename = "gamedata/image/puzzle/" + String.format("number%d.png", value);
			try (InputStream in = getAssets().open(filename)) {
				numberBitmaps[index] = BitmapFactory.decodeStream(in, null, decodeOptions);
			}
		} catch (OutOfMemoryError oom) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		numberViews[index].setImageBitmap(numberBitmaps[index]);
    }

	@Override
	public void onCandyClicked() {
		requestHint(1040);
	}
}
