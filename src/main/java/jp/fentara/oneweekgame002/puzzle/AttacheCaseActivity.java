/*
 * Runs a three-dial combination lock puzzle. onCreate sets the layout and the background image.
 * setupBoard loads the board and places three digit images and an OK button at offsets scaled from
 * the board origin. A tap released on the board steps one dial up or down inside fixed regions,
 * wrapping within 1 to 6 and swapping that dial's image. OK reads the three dials as one number
 * and clears the stage on 423 or shows an error otherwise. Clearing records a Day 3 event and
 * saves it before the base class finishes the stage.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

public class AttacheCaseActivity extends PuzzleActivity {

    /**
     * One bitmap and one view per dial, indexed 0 to 2 from left to right. Each view shows the
     * bitmap at the same index.
     */
    private Bitmap[] digitBitmaps = new Bitmap[3];
    private ImageView[] digitViews = new ImageView[3];

    private Bitmap okBitmap = null;
    private ImageButton okButton = null;

    private Bitmap backBitmap = null;
    private ImageView backView = null;

    /**
     * Every dial starts on attachenum1.png, matching its initial value of 1. The position is
     * imageOrigin plus a fixed offset, divided by scaleRatio and multiplied by displayScale.
     */
    private void addDigitView(int digitIndex) {
        Point orig = imageOrigin;
        double digitY = orig.y;
        double digitX = orig.x;
        AssetManager mg = getAssets();
        try (InputStream in = mg.open("gamedata/image/puzzle/attachenum1.png")) {
            digitBitmaps[digitIndex] = BitmapFactory.decodeStream(
                    in, null,
                    decodeOptions);
        } catch (OutOfMemoryError oome) {
            // When the decode runs out of memory, the dial gets no view; onDestroy skips null
            // views.
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
        }

        digitViews[digitIndex] = new ImageView(this);
        digitViews[digitIndex].setImageBitmap(digitBitmaps[digitIndex]);
        digitViews[digitIndex].setScaleType(ScaleType.FIT_START);

        switch (digitIndex) {
        case 0:
            // With scaleRatio at 250/600, an offset of 55 becomes 132, so at displayScale 2 the
            // first dial sits 264 px right of the origin. All three dials share the y offset 153 /
            // scaleRatio = 367.2 before scaling.
            digitX += (55 / scaleRatio) * displayScale;
            digitY += (153 / scaleRatio) * displayScale;
            break;
        case 1:
            digitX += (128 / scaleRatio) * displayScale;
            digitY += (153 / scaleRatio) * displayScale;
            break;
        case 2:
            digitX += (199 / scaleRatio) * displayScale;
            digitY += (153 / scaleRatio) * displayScale;
            break;
        default:
            break;
        }

        // The view is sized to the bitmap times displayScale, for example a 60 px wide bitmap at
        // scale 1.5 gives 90 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (digitBitmaps[digitIndex].getWidth() * displayScale),
                (int) (digitBitmaps[digitIndex].getHeight() * displayScale));

        // ALIGN_TOP combined with the left and top margins places the view at an absolute position
        // from the layout's top-left corner.
        params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);

        params.setMargins((int) digitX, (int) digitY, 0, 0);

        digitViews[digitIndex].setLayoutParams(params);
        contentLayout.addView(digitViews[digitIndex]);
    }

    /** OKボタンを表示 */
    private void addOkButton() {
        AssetManager mg = getAssets();
        try (InputStream in = mg.open("gamedata/image/puzzle/keybtn_ok.png")) {
            okBitmap = BitmapFactory.decodeStream(
                    in, null,
                    decodeOptions);
        } catch (OutOfMemoryError oome) {
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
        }

        okButton = new ImageButton(this);
        okButton.setBackgroundDrawable(new BitmapDrawable(okBitmap));
        okButton.setScaleType(ScaleType.FIT_START);

        // Centers the button horizontally. With a layout 1080 px wide, a 200 px bitmap and scale
        // 1.5, x = (1080 - 300) / 2 = 390. The layout must already have its width, or this reads
        // 0.
        int x = (int) (contentLayout.getWidth() - okBitmap.getWidth() * displayScale) / 2;
        int y = imageOrigin.y;
        // 300 / scaleRatio is 720, so the button sits 720 × displayScale below the origin. The
        // compound assignment truncates the double sum back to int.
        y += 300 / scaleRatio * displayScale;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (okBitmap.getWidth() * displayScale),
                (int) (okBitmap.getHeight() * displayScale));

        params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);

        params.setMargins(x, y, 0, 0);

        okButton.setLayoutParams(params);
        contentLayout.addView(okButton);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the dials as one three-digit number, for example 4, 2, 3 gives 423, the
                // only value that clears.
                int attacheNum = digit1 * 100 + digit2 * 10 + digit3;
                if (attacheNum == 423) {
                    onStageClear();
                } else {
                    // "ERROR"といったトーストを出す
                    showErrorToast();
                }
            }
        });
    }

    @Override
    public void setupBoard() {
        loadBoardImage("attachecase.png", -1, -1);
        boardImageView.setOnTouchListener(this);

        addDigitView(0);
        addDigitView(1);
        addDigitView(2);

        addOkButton();
    }

    /**
     * Wraps within 1 to 6: stepping up from 6 gives 7, which becomes 1, and stepping down from 1
     * gives 0, which becomes 6. cycleDigit2 and cycleDigit3 follow the same rule for their own
     * dial.
     */
    void cycleDigit1(int digit) {
        if (digit < 1)
            digit = 6;
        if (digit > 6)
            digit = 1;
        digit1 = digit;
        updateDigitImage(0, digit);
    }

    void cycleDigit2(int digit) {
        if (digit < 1)
            digit = 6;
        if (digit > 6)
            digit = 1;
        digit2 = digit;
        updateDigitImage(1, digit);
    }

    void cycleDigit3(int digit) {
        if (digit < 1)
            digit = 6;
        if (digit > 6)
            digit = 1;
        digit3 = digit;
        updateDigitImage(2, digit);
    }

    /**
     * Plays sound effect 19 on every step. The old bitmap is detached from the view before it is
     * recycled, so the view never draws a recycled bitmap. It then loads attachenum<digit>.png,
     * for example attachenum5.png for 5.
     */
    void updateDigitImage(int digitIndex, int digit) {
        GameManager game = GameManager.getInstance();
        game.playSe(this, 19);
        try {
            digitViews[digitIndex].setImageDrawable(null);
            digitBitmaps[digitIndex].recycle();
            AssetManager mg = getAssets();

            try (InputStream in = mg.open("gamedata/image/puzzle/"
                    + String.format("attachenum%d.png", digit))) {
                digitBitmaps[digitIndex] = BitmapFactory.decodeStream(in, null, decodeOptions);
            }
        } catch (OutOfMemoryError oome) {
            // When the decode runs out of memory, the view is left with no image.
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        digitViews[digitIndex].setImageBitmap(digitBitmaps[digitIndex]);
    }

    @Override
    public int getClearId() {
        return 3000;
    }

    @Override
    public boolean isCandyEnabled() {
        return true;
    }

    /**
     * The event is added and saved before the base class handles the clear.
     */
    @Override
    public void onStageClear() {
        GameManager game = GameManager.getInstance();
        game.day3Events.add(GameManager.Day3Event.clearAttacheCase); // Day3のギミックをクリアした
        game.save();
        super.onStageClear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puzzle_attache_case);
        // addDigitView, addOkButton and onDestroy all add views to or remove views from this
        // layout.
        contentLayout = (RelativeLayout) findViewById(R.id.puzzleview);

        backView = (ImageView) findViewById(R.id.puzzle_back);
        AssetManager mg = getAssets();
        try (InputStream in = mg.open("gamedata/image/puzzle/attachecase_back.jpg")) {
            backBitmap = BitmapFactory.decodeStream(
                    in, null,
                    decodeOptions);
        } catch (OutOfMemoryError oome) {
            // When the background runs out of memory, backBitmap stays null and the image is not
            // set.
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        backView.setImageBitmap(backBitmap);
    }

    /**
     * Each view is removed and detached from its bitmap before that bitmap is recycled, and then
     * both fields are cleared. A null view marks a part that was never created.
     */
    @Override
    protected void onDestroy() {
        for (int i = 0; i < 3; ++i) {
            if (digitViews[i] == null)
                continue;
            contentLayout.removeView(digitViews[i]);
            digitViews[i].setImageDrawable(null);
            digitViews[i] = null;
            digitBitmaps[i].recycle();
            digitBitmaps[i] = null;
        }
        if (okButton != null) {
            contentLayout.removeView(okButton);
            okButton.setImageDrawable(null);
            okButton = null;
            okBitmap.recycle();
            okBitmap = null;
        }
        if (backView != null){
            contentLayout.removeView(backView);
            backView.setImageDrawable(null);
            backView = null;
            backBitmap.recycle();
            backBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    };

    @Override
    public void onResume() {
        super.onResume();
    };

    /**
     * Roughly 0.4167, so dividing an offset by it multiplies the offset by 2.4.
     */
    double scaleRatio = 250.0 / 600.0;
    /**
     * Current dial values; the cycle methods keep each one within 1 to 6.
     */
    public int digit1 = 1, digit2 = 1, digit3 = 1;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for every event, ACTION_DOWN included, keeps the touch stream coming so
        // that ACTION_UP arrives. Only a release on the board acts.
        if (v != boardImageView
                || event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }

        // Dividing by displayScale gives board units. In those units the upper row (y 190 to 314)
        // steps a dial up and the lower row (y 572 to 696) steps it down. The columns are x 133 to
        // 290 for the first dial, 308 to 473 for the second and 486 to 637 for the third.
        int x = (int) (event.getX() / displayScale);
        int y = (int) (event.getY() / displayScale);

        if (x > 133 && y > 190 && x < 290 && y < 314) {
            cycleDigit1(digit1 + 1);
        } else if (x > 133 && y > 572 && x < 290 && y < 696) {
            cycleDigit1(digit1 - 1);
        } else if (x > 308 && y > 190 && x < 473 && y < 314) {
            cycleDigit2(digit2 + 1);
        } else if (x > 308 && y > 572 && x < 473 && y < 696) {
            cycleDigit2(digit2 - 1);
        } else if (x > 486 && y > 190 && x < 637 && y < 314) {
            cycleDigit3(digit3 + 1);
        } else if (x > 486 && y > 572 && x < 637 && y < 696) {
            cycleDigit3(digit3 - 1);
        }

        // A release outside all six regions changes nothing.
        return true;
    }

    @Override
    public void onCandyClicked() {
        requestHint(3020);
    }
}
