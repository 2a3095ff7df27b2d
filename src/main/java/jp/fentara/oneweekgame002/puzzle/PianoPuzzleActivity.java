/*
 * Piano puzzle screen. On first window focus the base class calls setupBoard, which loads the
 * piano picture, scales it to the content height (or to the width if that would overflow), pins it
 * to the right edge and records where it sits, then stacks a full-screen PianoScreen above it.
 * Clearing adds the piano event to the day-4 progress and saves it before the shared clear flow
 * runs, and the candy button asks for hint 4050.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.puzzle.PianoScreen;

import java.io.IOException;
import java.io.InputStream;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

/**
 * ピアノの仕掛け
 */
public class PianoPuzzleActivity extends PuzzleActivity {
	PianoScreen pianoView;

	@Override
	public int getClearId() {
		return 4004;
	}

	@Override
	public boolean isCandyEnabled() {
		return true;
	}

	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();
		// The event is saved here, before super.onStageClear, because the base call records clear
		// id 4004, opens the clear screen and finishes this activity.
		manager.day4Events.add(GameManager.Day4Event.clearPiano);
		manager.save();
		super.onStageClear();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.puzzle);
		// setupBoard later reads this layout's width and height, so it has to be assigned before
		// the first focus change.
		contentLayout = (RelativeLayout) findViewById(R.id.puzzle_view);
	}

	@Override
	public void onCandyClicked() {
		requestHint(4050);
	}

	@Override
	public void setupBoard() {
		// The picture is added before PianoScreen, so the screen is drawn on top of it and
		// receives touches first.
		setupPianoBoard();

		pianoView = new PianoScreen(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		pianoView.setLayoutParams(layoutParams);
		contentLayout.addView(pianoView);
	}

	public void setupPianoBoard() {
		try {
			AssetManager manager = getAssets();
			// try-with-resources closes the asset stream once decoding ends, whether or not it
			// succeeds.
			try (InputStream stream = manager.open("gamedata/image/puzzle/" + "piano" + ".png")) {
				boardBitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
			}
		} catch (OutOfMemoryError oom) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		int width = boardBitmap.getWidth();
		int height = boardBitmap.getHeight();

		boardImageView = new ImageView(this);
		boardImageView.setImageBitmap(boardBitmap);
		boardImageView.setScaleType(ImageView.ScaleType.FIT_START);
		final float aspect = (float) width / (float) height;

		// Fit by height first. Example: a 1000x500 picture (aspect 2.0) in a 1080x1600 layout
		// gives 3200 wide, which is too wide, so it becomes 1080x540.
		float puzzleWidth = contentLayout.getHeight() * aspect;
		float puzzleHeight = contentLayout.getHeight();

		if (puzzleWidth > contentLayout.getWidth()) {
			puzzleWidth = contentLayout.getWidth();
			puzzleHeight = puzzleWidth / aspect;
		}

		// Left margin that pushes the picture against the right edge. Example: a 1600x600 layout
		// with aspect 2.0 gives 1200x600, so the offset is 400.
		int offset = (int)(contentLayout.getWidth() - puzzleWidth);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)puzzleWidth, (int)puzzleHeight);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		layoutParams.setMargins(offset, 0, 0, 0);
		boardImageView.setLayoutParams(layoutParams);

		contentLayout.addView(boardImageView);

		// Unlike loadBoardImage, imageSize here holds the displayed size, not the raw bitmap size.
		imageOrigin = new Point(offset, 0);
		imageSize = new Point((int)puzzleWidth, (int)puzzleHeight);
	}
}
