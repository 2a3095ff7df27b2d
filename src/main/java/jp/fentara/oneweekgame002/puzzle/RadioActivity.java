/*
 * Runs a three-digit dial puzzle drawn over a board image. The player taps up and down zones to
 * change each digit and then presses a button to submit the number. setupBoard loads the board,
 * places three digit ImageViews from radionum0.png, and adds the submit button. onTouch maps taps
 * in board coordinates to setHundreds, setTens or setOnes; these wrap the value into 0–9 and call
 * updateDigit, which swaps in the matching radionum image. On submit, the number is stored in the
 * GameManager singleton, and the stage clears only on day 2 with 623 entered, the three sheet
 * items held, and the radio not yet cleared.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.R;

public class RadioActivity extends PuzzleActivity {

	//---- メンバー変数 ----
	private Bitmap[] numberBitmaps = new Bitmap[3];
	/**
	 * Index 0 is hundreds, 1 is tens and 2 is ones, in every array here and in updateDigit.
	 * numberBitmaps[i] holds the bitmap currently shown by numberViews[i].
	 */
	private ImageView[] numberViews = new ImageView[3];
	private Bitmap buttonBitmap = null;
	private ImageButton radioButton = null;
	private Bitmap backBitmap = null;
	private ImageView backView = null;
	/**
	 * Layout offsets below are written in a 250-wide reference and divided by this ratio to get
	 * board units. For example, 76 / (250/600) = 182.4, which is then multiplied by displayScale
	 * to get pixels.
	 */
	double baseScale = 250.0/600.0;		// ボードイメージのスケール

	/**
	 * Current digit values, always kept in 0–9 by the setters. They start at 0 to match the
	 * radionum0.png image each digit view starts with.
	 */
	public int hundreds = 0;
	public int tens = 0;
	public int ones = 0;

	/**
	 * 数字ビューを配置する
	 * @param index	ビューIndex: 0～2)
	 */
	private void placeNumberView(int index) {
		// Offsets are added to imageOrigin, so the digits stay aligned with the board image
		// wherever it sits in the layout.
		double x = imageOrigin.x;
		double y = imageOrigin.y;

		try (InputStream in = getAssets().open("gamedata/image/puzzle/radionum0.png")) {
			numberBitmaps[index] = BitmapFactory.decodeStream(
					in, null, decodeOptions);
		} catch (OutOfMemoryError e) {
			// メモリ不足の場合は処理を中断する
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		numberViews[index] = new ImageView(this);
		numberViews[index].setImageBitmap(numberBitmaps[index]);
		numberViews[index].setScaleType(ScaleType.FIT_START);

		// 表示位置計算
		switch (index) {
		case 0:
			// The digit columns land at 182.4, 324 and 463.2 board units, inside the tap zones in
			// onTouch (180–307, 318–456 and 466–586). Their y of 379.2 lies between the up row
			// (280–370) and the down row (580–670).
			x += 76 / baseScale * displayScale;
			y += 158 / baseScale * displayScale;
			break;
		case 1:
			x += 135 / baseScale * displayScale;
			y += 158 / baseScale * displayScale;
			break;
		case 2:
			x += 193 / baseScale * displayScale;
			y += 158 / baseScale * displayScale;
			break;
		}

		RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams(
				(int)(numberBitmaps[index].getWidth() * displayScale),
				(int)(numberBitmaps[index].getHeight() * displayScale));
		// The view is pinned to the top, and its margins act as an absolute position.
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.setMargins((int)x, (int)y, 0, 0);
		numberViews[index].setLayoutParams(params);
		contentLayout.addView(numberViews[index]);

	}

	/**
	 * ボタンをセットアップする
	 */
	private void setupButton() {
		//---- ボタン ----
		try (InputStream in = getAssets().open("gamedata/image/puzzle/radiobtn.png")) {
			buttonBitmap = BitmapFactory.decodeStream(
					in, null, decodeOptions);
		} catch (OutOfMemoryError e) {
			// メモリ不足の場合は処理を中断する
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		radioButton = new ImageButton(this);
		radioButton.setBackgroundDrawable(new BitmapDrawable(buttonBitmap));
		radioButton.setScaleType(ScaleType.FIT_START);

		// Centers the button horizontally. With a 1080 px layout and a 400 px scaled button, x =
		// (1080 − 400) / 2 = 340. This needs contentLayout to have been laid out already, because
		// getWidth returns 0 before layout.
		double x = ((int)(contentLayout.getWidth() - buttonBitmap.getWidth() * displayScale)) / 2;
		// 280 / baseScale = 672 board units, just below the lowest tap row that ends at 670.
		double y = imageOrigin.y + 280 / baseScale * displayScale;
		RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams(
				(int)(buttonBitmap.getWidth() * displayScale),
				(int)(buttonBitmap.getHeight() * displayScale));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.setMargins((int)x, (int)y, 0, 0);
		radioButton.setLayoutParams(params);
		contentLayout.addView(radioButton);

		// イベント
		radioButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GameManager gameManager = GameManager.getInstance();
				// Digits combine as decimal places, so 6, 2 and 3 give 623. The value is stored
				// whether or not the answer is right.
				gameManager.radioNumber = hundreds * 100 + tens * 10 + ones;

				// Every condition must hold. Any other number, day or item set, or a second try
				// after clearing, just closes the screen without clearing.
				if (gameManager.getDay() == 2
						&& gameManager.radioNumber == 623
						&& gameManager.items.contains(Item.sheet1)
						&& gameManager.items.contains(Item.sheet2)
						&& gameManager.items.contains(Item.sheet3)
						&& !gameManager.day2Events.contains(Day2Event.clearRadio)) {
					onStageClear();
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * 100の位（0～9）
	 * @param hundreds 100の位（0～9）
	 */
	void setHundreds(int hundreds) {
		// Wraps instead of clamping: 9 + 1 becomes 0, and 0 − 1 becomes 9, so the dial cycles both
		// ways. setTens and setOnes follow the same rule.
		if (hundreds < 0) hundreds = 9;
		if (hundreds > 9) hundreds = 0;
		this.hundreds = hundreds;
		updateDigit(0, hundreds);
	}

	/**
	 * 10の位（0～9）
	 * @param tens 10の位（0～9）
	 */
	void setTens(int tens) {
		if (tens < 0) tens = 9;
		if (tens > 9) tens = 0;
		this.tens = tens;
		updateDigit(1, tens);
	}

	/**
	 * 1の位（0～9）
	 * @param ones 1の位（0～9）
	 */
	void setOnes(int ones) {
		if (ones < 0) ones = 9;
		if (ones > 9) ones = 0;
		this.ones = ones;
		updateDigit(2, ones);
	}

	void updateDigit(int index, int value) {
        // The sound plays before the null check, so a tap still makes a sound even when the digit
        // has no view.
        GameManager.getInstance().playSe(this, 19);

		// 画像更新
		if (numberViews[index] == null) {
			// Its first image did not load (memory ran out): the digit has no view.
			return;
		}
		try {
			// The view is detached from its bitmap before that bitmap is recycled, so it never
			// tries to draw a recycled bitmap.
			numberViews[index].setImageDrawable(null);
            numberBitmaps[index].recycle();
			// value is already within 0–9, so the file name is one of radionum0.png through
			// radionum9.png.
			try (InputStream in = getAssets().open("gamedata/image/puzzle/" + String.format("radionum%d.png", value))) {
				numberBitmaps[index] =
					BitmapFactory.decodeStream(
						in,
						null, decodeOptions);
			}
		} catch (OutOfMemoryError e) {
			// メモリ不足の場合は処理を中断する
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		numberViews[index].setImageBitmap(numberBitmaps[index]);
	}

	//---- 状態 ----
	/* (非 Javadoc)
	 * @see jp.fentara.oneweekgame002.puzzle.PuzzleActivity#getClearId()
	 */
	@Override
	public int getClearId() {
		GameManager gameManager = GameManager.getInstance();
		// Returns 2003 only on day 2, and 0 on any other day.
		if (gameManager.getDay() == 2) {
			return 2003;
		}
		return 0;
	}

	/**
	 * ボードの初期設定（非 Javadoc）
	 * @see jp.fentara.oneweekgame002.puzzle.PuzzleActivity#prepareStage()
	 */
	@Override
	public void prepareStage() {
		// 何もしない
	}

	/**
	 * 正解した場合の処理（非 Javadoc）
	 * @see jp.fentara.oneweekgame002.puzzle.PuzzleActivity#onStageClear()
	 */
	@Override
	public void onStageClear() {
		GameManager gameManager = GameManager.getInstance();
		// Records the clear, takes the three sheets, and saves before handing off to the base
		// class's clear handling.
		gameManager.day2Events.add(Day2Event.clearRadio);

		// アイテムの削除
		gameManager.items.remove(Item.sheet1);
		gameManager.items.remove(Item.sheet2);
		gameManager.items.remove(Item.sheet3);
		gameManager.save();
		super.onStageClear();
	}

	//=========================================================================
	// アクティビティ
	//=========================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio);
		contentLayout = (RelativeLayout)findViewById(R.id.radio_view);

		// 背景画像
		backView = (ImageView)findViewById(R.id.radio_back);
		try (InputStream in = getAssets().open("gamedata/image/scene/scene02_0_0.jpg")) {
			backBitmap = BitmapFactory.decodeStream(
					in, null, decodeOptions);
		} catch (OutOfMemoryError e) {
			// メモリ不足の場合は処理を中断する
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		backView.setImageBitmap(backBitmap);
		// This setAlpha takes an int from 0 to 255, so 70 draws the scene faintly behind the
		// board.
		backView.setAlpha(70);	// 0～255
		// Resets the shared dial value each time this screen opens, so a number from an earlier
		// visit does not carry over.
		GameManager.getInstance().radioNumber = 0;
	}

	@Override
	protected void onDestroy() {
		// Removes each created view, clears its drawable, and recycles its bitmap. A digit whose
		// first image ran out of memory has a null view and is skipped.
		for (int i = 0; i < 3; i++) {
			if (numberViews[i] != null) {
				contentLayout.removeView(numberViews[i]);
				numberViews[i].setImageDrawable(null);
				numberViews[i] = null;
				numberBitmaps[i].recycle();
				numberBitmaps[i] = null;
			}
		}
		if (radioButton != null) {
			contentLayout.removeView(radioButton);
			radioButton.setImageDrawable(null);
			radioButton = null;
			buttonBitmap.recycle();
			buttonBitmap = null;
		}
		if (backView != null) {
			contentLayout.removeView(backView);
			backView.setImageDrawable(null);
			backView = null;
			if (backBitmap != null) backBitmap.recycle();
			backBitmap = null;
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

	//=========================================================================
	// OnTouchListener
	//=========================================================================
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == boardImageView && event.getAction() == MotionEvent.ACTION_UP) {
			// Dividing by displayScale turns view pixels back into board units, so the fixed zones
			// below work at any screen scale.
			int touchX = (int) (event.getX() / displayScale);
			int touchY = (int) (event.getY() / displayScale);

			// Each column has an up zone (y 280–370) and a down zone (y 580–670). The comparisons
			// are strict, so taps exactly on a zone edge do nothing. The handler returns true for
			// every event, including ACTION_DOWN, so the later ACTION_UP still reaches it.
			if (touchX > 180 && touchY > 280 && touchX < 307 && touchY < 370) {
				setHundreds(hundreds + 1);
			} else if (touchX > 180 && touchY > 580 && touchX < 307 && touchY < 670) {
				setHundreds(hundreds - 1);
			} else if (touchX > 318 && touchY > 280 && touchX < 456 && touchY < 370) {
				setTens(tens + 1);
			} else if (touchX > 318 && touchY > 580 && touchX < 456 && touchY < 670) {
				setTens(tens - 1);
			} else if (touchX > 466 && touchY > 280 && touchX < 586 && touchY < 370) {
				setOnes(ones + 1);
			} else if (touchX > 466 && touchY > 580 && touchX < 586 && touchY < 670) {
				setOnes(ones - 1);
			}
		}

		return true;
	}

	//=========================================================================
	// 描画
	//=========================================================================
	
	/**
	 * ボードイメージの設定
	 */
	@Override
	public void setupBoard() {
		loadBoardImage("radio.png", -1, -1);
		boardImageView.setOnTouchListener(this);
		// The digits and button are added to contentLayout after the board, so they are drawn
		// above the children added before them.
		for (int i = 0; i < 3; i++) {
			placeNumberView(i);
		}
		setupButton();
	}
}
