/*
 * Shows the phone dial puzzle in one of two stages, picked by the "stage" intent extra. Stage 0 is
 * a plain call with no clear id and no hints; clearing it records its event, saves and closes the
 * screen. Stage 1 records its event, removes the memo item and then runs the shared clear
 * handling.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.widget.RelativeLayout;

import app.puzzle.PhoneDialScene;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

public class TelephoneActivity extends PuzzleActivity {

    public int stage = 0;

    PhoneDialScene phoneView;

    @Override
    public int getClearId() {
        return stage == 0 ? 0 : 6000;
    }

    @Override
    public boolean isCandyEnabled() { return stage != 0; }

    @Override
    public void onStageClear() {
        GameManager manager = GameManager.getInstance();
        if (stage == 0) {
            manager.day3Events.add(GameManager.Day3Event.callMayer);
            manager.save();

            // Returning here skips super.onStageClear, which fits the clear id of 0 for this
            // stage.
            finish();
            return;
        } else if (stage == 1) {
            manager.day6Events.add(GameManager.Day6Event.telephoneAngela);
            manager.items.remove(GameManager.Item.telephoneMemo);
            manager.save();
        }

        // Stages other than 0 and 1 reach the shared handling without recording any event.
        super.onStageClear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stage = getIntent().getIntExtra("stage", 0);

        setContentView(R.layout.puzzle);
        contentLayout = (RelativeLayout) findViewById(R.id.puzzle_view);
    }

    @Override
    public void onCandyClicked() {
        if (stage == 1) {
            requestHint(6020);
        }
    }

    @Override
    public void setupBoard() {
        loadBoardImage("phoneback.jpg", -1, -1);

        phoneView = new PhoneDialScene(this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        param.addRule(RelativeLayout.ALIGN_TOP);
        phoneView.setLayoutParams(param);
        contentLayout.addView(phoneView);
    }
}
