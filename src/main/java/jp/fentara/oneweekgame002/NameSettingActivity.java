/*
 * Asks for the player's name and, once it is confirmed, starts the opening. A button tap copies
 * the text field into name and opens a yes/no dialog that shows it. Yes stores the name and the
 * endOpening ending in the shared GameManager, then moves to OpeningActivity. No, or a cancel,
 * leaves the screen as it was so the name can be edited.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class NameSettingActivity extends Activity {

	private Button confirmButton;

	private EditText nameInput;

	/**
	 * Set just before showConfirmDialog runs, which reads it both for the dialog message and for
	 * saving.
	 */
	private String name;

	void showConfirmDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(name + "\n\nこれでよろしいですか？");

		alertDialog.setPositiveButton(R.string.alert_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						GameManager game = GameManager.getInstance();

						game.endings.add(GameManager.Ending.endOpening);
						// No check is made here, so an empty field is saved as an empty name.
						game.setPlayerName(name);

						dialog.dismiss();
						Intent i = new Intent(NameSettingActivity.this,
								OpeningActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				});

		alertDialog.setNegativeButton(R.string.alert_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// off
					}
				});

		alertDialog.setCancelable(true);
		AlertDialog dialog = alertDialog.create();

		dialog.show();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.namesetting);

		confirmButton = (Button) findViewById(R.id.button1);
		nameInput = (EditText) findViewById(R.id.editText1);

		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				name = nameInput.getText().toString();
				showConfirmDialog();
			}
		});
	}
}
