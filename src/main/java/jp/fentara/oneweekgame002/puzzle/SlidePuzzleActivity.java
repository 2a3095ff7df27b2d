/*
 * Runs the slide puzzle screen for two stages, chosen by the "stage" intent extra. setupBoard
 * loads the background, adds a full-size SlidePuzzleScene, then places a centred board image. Each
 * stage maps to its own clear id, hint id and game event. onStageClear records that event and
 * saves before the shared clear handling runs.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.puzzle.SlidePuzzleScene;

import java.io.IOException;
import java.io.InputStream;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

public class SlidePuzzleActivity extends PuzzleActivity {

    private SlidePuzzleScene slideView = null;
    /**
     * Read from the intent in onCreate, defaulting to 0. Stages 0 and 1 have clear ids and hints,
     * while any other value gets clear id 0 and no hint.
     */
    public int stage = 0;

    private Bitmap boardImageBitmap = null;

    public ImageView boardImage = null;

    public void placeBoardImage() {
        RelativeLayout.LayoutParams param;

        try (InputStream in = getAssets().open("gamedata/image/puzzle/slide_board_light.png")) {
            boardImageBitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
        } catch (OutOfMemoryError e) {
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        int imageWidth = boardImageBitmap.getWidth();
        int imageHeight = boardImageBitmap.getHeight();

        boardImage = new ImageView(SlidePuzzleActivity.this);
        boardImage.setImageBitmap(boardImageBitmap);

        boardImage.setScaleType(ImageView.ScaleType.FIT_START);

        // Centres the scaled image. For example, with a layout 1080 wide, an image 800 wide and
        // scale 1.2, left is (1080 - 960) / 2 = 60. The float difference is cast to int before it
        // is halved.
        int scaledWidth = (int) (imageWidth * displayScale);
        int scaledHeight = (int) (imageHeight * displayScale);
        int left = (int) (contentLayout.getWidth() - displayScale * imageWidth) / 2;
        int top = (int) (contentLayout.getHeight() - displayScale * imageHeight) / 2;
        param = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        param.addRule(RelativeLayout.ALIGN_TOP);
        param.setMargins(left, top, 0, 0);

        boardImage.setLayoutParams(param);

        contentLayout.addView(boardImage);
    }

    @Override
    public int getClearId() {
        int result;
        switch (stage) {
            case 0: result = 4003; break;
            case 1: result = 6002; break;
            default: result = 0;
        }
        return result;
    }

    @Override
    public boolean isCandyEnabled() { return true; }

    @Override
    public void onStageClear() {
        // Each stage adds its own event, and the save happens before super.onStageClear, so the
        // progress is stored before the shared clear handling starts.
        GameManager manager = GameManager.getInstance();
        if (stage == 0) {
            manager.day4Events.add(GameManager.Day4Event.clearKeyPuzzle);
        } else if (stage == 1) {
            manager.day6Events.add(GameManager.Day6Event.clearSecretRoom);
        }
        manager.save();

        super.onStageClear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stage = getIntent().getIntExtra("stage", 0);
        setContentView(R.layout.puzzle);
        this.contentLayout = (RelativeLayout) this.findViewById(R.id.puzzle_view);
    }

    @Override
    protected void onDestroy() {
        // boardImage is only set after a decode succeeded, so it also guards boardImageBitmap. The
        // view is detached and emptied before the bitmap is recycled, so it never draws a recycled
        // bitmap.
        if (boardImage != null) {
            contentLayout.removeView(boardImage);
            boardImage.setImageDrawable(null);
            boardImage = null;
            boardImageBitmap.recycle();
            boardImageBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCandyClicked() {
        int hintId = 0;
        if (stage == 0) {
            hintId = 4020;
        } else if (stage == 1) {
            hintId = 6030;
        }
        // Stages other than 0 and 1 leave hintId at 0, so no hint is requested.
        if (hintId > 0) {
            requestHint(hintId);
        }
    }

    @Override
    public void setupBoard() {

        // The board image is added after the scene, so it draws over the scene within
        // contentLayout.
        loadBoardImage("slide_board.png", -1, -1);

        this.slideView = new SlidePuzzleScene(this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        param.addRule(RelativeLayout.ALIGN_TOP);
        this.slideView.setLayoutParams(param);
        this.contentLayout.addView(this.slideView);

        placeBoardImage();
    }
}
