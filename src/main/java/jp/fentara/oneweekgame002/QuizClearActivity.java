/*
 * Shows the quiz-clear screen, plays a sound effect, hands out up to three reward items named in
 * the launching intent, and after three seconds moves on and closes. Items come from the extras
 * itemKey1 to itemKey3, with -1 meaning none. The next screen is the Class stored under
 * nextActivityKey; when it is absent, the activity just finishes.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class QuizClearActivity extends Activity {

	Timer timer = null;
	Handler handler = new Handler();

	/**
	 * Adds the item to GameManager and saves at once, then toasts the item's text followed by the
	 * getitem string.
	 */
	public void grantItem(int itemID) {

		GameManager game = GameManager.getInstance();
	
		game.items.add(GameManager.Item.fromIndex(itemID));

		game.save();
		
		Toast.makeText(this,
				game.getItemText(itemID) + getString(R.string.getitem),
				Toast.LENGTH_LONG).show();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.quizclear);

		GameManager game = GameManager.getInstance();
		game.playSe(this, 8);

	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		Intent intent = getIntent();
		int item1 = intent.getIntExtra("itemKey1", -1);
		int item2 = intent.getIntExtra("itemKey2", -1);
		int item3 = intent.getIntExtra("itemKey3", -1);
		if (item1 != -1) {
			grantItem(item1);
			// Setting the extra back to -1 stops a later resume, which reads the same intent, from
			// granting the item a second time.
			intent.putExtra("itemKey1", -1);
		}

		if (item2 != -1) {
			grantItem(item2);
			intent.putExtra("itemKey2", -1);
		}

		if (item3 != -1) {
			grantItem(item3);
			intent.putExtra("itemKey3", -1);
		}

		// Timer(true) runs on a daemon thread. The work is posted to the handler created with this
		// activity, so startActivity and finish run on the main thread. A timer from an earlier
		// resume is replaced, and each ends once its work is posted.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				timer.cancel();
				handler.post(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {

						Intent intent = QuizClearActivity.this.getIntent();
						Bundle extras = intent.getExtras();

						if (extras != null) {
							// getSerializable gives null when the key is missing, and then no
							// screen is started before finish.
							Class nextClass = (Class)extras.getSerializable("nextActivityKey");
							if (nextClass != null) {
								Intent next = new Intent(QuizClearActivity.this, nextClass);
								next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(next);
							}
						}
					
						finish();
					}
				});
			}
		}, 3000); // 3秒後
	}
}
