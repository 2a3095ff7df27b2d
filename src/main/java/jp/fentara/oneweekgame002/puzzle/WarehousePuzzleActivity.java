/*
 * Asks the player for a keyword. Pressing OK with the right keyword clears the stage; any other
 * input shows an error toast. Clearing records the warehouse event, removes the hint item and
 * saves before the shared clear handling runs.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

public class WarehousePuzzleActivity extends PuzzleActivity {

    private EditText keywordInput;
    private Button okButton;

    @Override
    public int getClearId() {
        return 5000;
    }

    @Override
    public boolean isCandyEnabled() { return true; }

    @Override
    public void onStageClear() {
        GameManager manager = GameManager.getInstance();
        manager.day5Events.add(GameManager.Day5Event.clearWarehouse);
        // The hint item is removed only once the keyword has been accepted.
        manager.items.remove(GameManager.Item.warehouseHint);
        manager.save();

        super.onStageClear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.puzzle_warehouse);

        okButton = (Button) findViewById(R.id.okbtn);
        keywordInput = (EditText) findViewById(R.id.keyword);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Case is ignored but surrounding spaces are not: "UNLOCK" clears the stage, while
                // " unlock" shows the error.
                if (keywordInput.getText().toString().equalsIgnoreCase("unlock")) {
                    onStageClear();
                } else {
                    showErrorToast();
                }
            }
        });
    }

    @Override
    public void onCandyClicked() {
        requestHint(5010);
    }

}
