/*
 * Hosts the keypad puzzle as one fixed stage with a constant clear id and hint id. setupBoard lays
 * a full-size KeypadScene over the board image. Clearing the stage records the day-two event and
 * saves before the shared clear handling runs.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.widget.RelativeLayout;

import app.puzzle.KeypadScene;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

public class TenkeyActivity extends PuzzleActivity {

    KeypadScene keypadView;

    @Override
    public int getClearId() {
        return 2004;
    }

    @Override
    public boolean isCandyEnabled() { return true; }

    @Override
    public void onStageClear() {
        GameManager manager = GameManager.getInstance();
        manager.day2Events.add(GameManager.Day2Event.clearTenkey);
        manager.save();

        super.onStageClear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.puzzle);
        // setupBoard adds its view to contentLayout, so this field has to be assigned before
        // setupBoard runs.
        contentLayout = (RelativeLayout) findViewById(R.id.puzzle_view);
    }

    @Override
    public void onCandyClicked() {
        requestHint(2060);
    }

    @Override
    public void setupBoard() {
        loadBoardImage("blackbox.png", -1, -1);

        keypadView = new KeypadScene(this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        param.addRule(RelativeLayout.ALIGN_TOP);
        keypadView.setLayoutParams(param);
        contentLayout.addView(keypadView);
    }
}
