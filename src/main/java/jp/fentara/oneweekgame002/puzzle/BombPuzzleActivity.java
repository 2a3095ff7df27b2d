/*
 * Shows a text field and an OK button. Tapping OK clears the puzzle only when the typed text
 * equals a fixed string; otherwise it shows an error toast. Clearing records a day-7 event and
 * saves before the base class's clear handling runs, and the candy button requests one fixed hint.
 */
package jp.fentara.oneweekgame002.puzzle;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.R;

public class BombPuzzleActivity extends PuzzleActivity {
	private Button okButton = null;
	private EditText keywordEdit = null;
	
	@Override
	public int getClearId() {
		return 7000;
	}
	
	@Override
	public boolean isCandyEnabled() {
		return true;
	}
	
	@Override
	public void prepareStage() {
		GameManager.getInstance().playBgm(this, 2, false);
	}
	
	@Override
	public void onStageClear() {
		GameManager manager = GameManager.getInstance();
		manager.day7Events.add(Day7Event.enterNumber);
		manager.save();
		super.onStageClear();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle_bomb);
		okButton = (Button)findViewById(R.id.okbtn);
		keywordEdit = (EditText)findViewById(R.id.keyword);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is compared as typed and is not trimmed, so surrounding spaces or an
				// empty field fail and show the error toast.
				if(keywordEdit.getText().toString().equalsIgnoreCase("17931")) {
					onStageClear();
				} else {
					showErrorToast();
				}
			}
		});
	}
	
	@Override
	public void onCandyClicked() {
		requestHint(7010);
	}
}
