/*
 * Hosts a rotation puzzle as a full-size RotationPuzzleView placed over the rotate_base.png board.
 * setupBoard creates and adds the view, and onBoardReady then asks it to check for completion. The
 * hint button is enabled and requests hint 6040. Clearing records the day-6 event, removes the
 * lock memo item, saves, and then runs the base clear handling.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.widget.RelativeLayout;

import app.puzzle.RotationPuzzleView;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.R;

public class RotationPuzzleActivity extends PuzzleActivity {
    /**
     * Assigned only in setupBoard, so onBoardReady assumes setupBoard has already run.
     */
    RotationPuzzleView rotationView;

    @Override
    public int getClearId() {
        return 6003;
    }

    @Override
    public boolean isCandyEnabled() {
        return true;
    }

    @Override
    public void onStageClear() {
        GameManager gameManager = GameManager.getInstance();
        gameManager.day6Events.add(Day6Event.clearAngela);

        // アイテムの削除
        gameManager.items.remove(Item.angelaLockMemo);
        gameManager.save();
        super.onStageClear();
    }

    @Override
    public void onBoardReady() {
        // Checks the puzzle state right away, rather than waiting for the player's first move.
        rotationView.checkComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puzzle);
        contentLayout = (RelativeLayout)findViewById(R.id.puzzle_view);
    }

    @Override
    public void onCandyClicked() {
        requestHint(6040);
    }

    @Override
    public void setupBoard() {
        loadBoardImage("rotate_base.png", -1, -1);

        // 回転パズル
        rotationView = new RotationPuzzleView(this);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
        // FILL_PARENT on both axes makes the view cover the whole content layout, on top of the
        // board image.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rotationView.setLayoutParams(params);
        contentLayout.addView(rotationView);
    }
}
