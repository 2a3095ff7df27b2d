/*
 * Splash screen. It initializes GameManager with the application context and waits two seconds. It
 * then opens the ending movie if the clearGame ending has been reached, and the title screen
 * otherwise.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashScreenActivity extends Activity {
	
	private Handler handler = new Handler();
	/**
	 * Kept in a field so onDestroy can remove it if the screen is left before it runs.
	 */
	private Runnable delayedStart;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		
		// ゲーム開始時に一度だけ実行
		GameManager game = GameManager.getInstance();
		game.init(getApplicationContext());
		

		// 2秒後に開始
		delayedStart = new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(delayedStart);
				
				Intent i;
				GameManager game = GameManager.getInstance();

				// Game Clear
				// エンドロールに・・・
				if (game.endings.contains(GameManager.Ending.clearGame)) {
					i = new Intent(SplashScreenActivity.this, MovieActivity.class);
					// The ending flag is passed to MovieActivity; only the title-screen intent
					// gets CLEAR_TOP.
					i.putExtra("ending", true);
					
				} else {

					i = new Intent(SplashScreenActivity.this, StartActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
				}

				startActivity(i);
				finish();
			}
		};
		handler.postDelayed(delayedStart, 2000);
	}

	@Override
	protected void onDestroy() {
		// Left with Back: the next screen does not open.
		handler.removeCallbacks(delayedStart);
		super.onDestroy();
	}
}
