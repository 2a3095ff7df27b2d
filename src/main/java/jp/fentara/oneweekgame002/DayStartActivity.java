/*
 * Day title card: shows the current day's title image, plays BGM 7, and closes itself four seconds
 * after each post-resume. The Timer fires on its own thread and passes finish back to the main
 * thread through handler. onDestroy detaches and recycles the bitmap and cancels the timer.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class DayStartActivity extends Activity {

	Timer timer = null;
	Handler handler = new Handler();
	ImageView titleImage = null;
	private Bitmap titleBitmap = null;
	public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	@Override
	public void onCreate( Bundle savedInstanceState ){
		// Call for delegating initial state.
		super.onCreate( savedInstanceState );
		// Hide the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView( R.layout.daystart );
		final GameManager gameManager = GameManager.getInstance();
		int day = gameManager.getDay();

		titleImage = (ImageView) findViewById(R.id.imageView1);
		try {			
			// For example, day 2 loads gamedata/image/title/title2.jpg.
			String filePath = String.format("title%d.jpg", day);
			try (InputStream in = this.getAssets().open("gamedata/image/title/" + filePath)) {
				titleBitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
			}
		} catch (OutOfMemoryError e) {
			// Out of memory skips setting the image, but the timer started in onPostResume still
			// closes the screen.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		titleImage.setImageBitmap(titleBitmap);
	}

	@Override
	protected void onDestroy(){
		if(titleImage != null){
			// The view is cleared before the bitmap is recycled, so it never draws a recycled
			// bitmap.
			titleImage.setImageDrawable(null);
			if(titleBitmap != null){
				titleBitmap.recycle();
			}
			titleBitmap = null;
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPostResume(){
		super.onPostResume();
		// BGMを再生
		final GameManager gameManager = GameManager.getInstance();
		gameManager.playBgm(this, 7, true);
		
		// 表示時間設定
		if (timer != null) {
			timer.cancel();
		}
		// Passing true makes the timer thread a daemon, so it does not keep the process alive.
		timer = new Timer(true);
		// Runs on the Timer's daemon thread, so finish is posted back through the handler. Every
		// post-resume starts a new timer, in place of the earlier one.
		TimerTask finishTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// メイン表示に戻す
						finish();
					}
				});
			}
		};
		// The 4000 ms count starts at the latest post-resume, so leaving and returning starts it
		// again.
		timer.schedule(finishTask, 4000);
	}
}
