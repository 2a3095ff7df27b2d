/*
 * Shows the game's current day and in-game time, refreshed once a second while GameManager is
 * initialized. The constructor sets the initial blinking flag from isDayOver, creates the label
 * and posts tickTask. Each run of tickTask removes itself, calls tick only while the view is
 * shown, then reposts for one second later. The chain ends when stop() is called or GameManager is
 * found uninitialized, and only the constructor posts it. tick converts GameManager.currentTime to
 * hours, minutes and seconds through the shared Calendar.
 */
package jp.fentara.oneweekgame002;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * ClockView 経過時間表示ビューウィジェットクラス
 */
public class ClockView extends LinearLayout {

	Context context = null;

	// 時計表示
	TextView clockView = null;
	private Handler handler;
	private Runnable tickTask;
	private Calendar calendar;
	/**
	 * Mirrors the opposite of isDayOver: set in the constructor and brought back in line on every
	 * tick.
	 */
	boolean blinking = false;
	/**
	 * Once this is true, the next run of tickTask does not repost, which ends the chain.
	 */
	public boolean stopped = false;

	public ClockView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context.getApplicationContext();
		// 時刻変換用のカレンダーを初期化
		calendar = Calendar.getInstance();
		GameManager manager = GameManager.getInstance();

		try {
			if (manager.isDayOver()) {
				// 点滅を止める
				blinking = false;
			} else {
				// 点滅開始
				blinking = true;
			}
		} catch (OutOfMemoryError e) {
			// Out of memory leaves the view without a label, handler or ticking.
			return;
		}
		clockView = new TextView(context);
		addView(clockView);
		clockView.setTextSize(16);
		clockView.setTextColor(Color.WHITE);

		// 時間表示をカウントさせる
		handler = new Handler();
		// 時間表示カウント
		tickTask = new Runnable() {
			@Override
			public void run() {
				// Handlerから一旦削除して...
				handler.removeCallbacks(tickTask);

				Context appContext = null;
				try {
					appContext = ClockView.this.context.getApplicationContext();
				} catch(UnsupportedOperationException e){}

				final GameManager manager = GameManager.getInstance();
				
				// A stopped view, a missing context or an uninitialized manager ends the chain,
				// because nothing is reposted.
				if( stopped == false && appContext != null && manager != null && manager.initialized == true ){
					// 表示されている場合のみ実行する
					if(isShown()){
						tick();
					}
					// ...1秒後に自身を呼び出す
					handler.postDelayed(tickTask, 1000);
				}
			}
		};
		handler.postDelayed(tickTask, 1000);
	}
	
	public void stop(){
		stopped = true;
		handler.removeCallbacks(tickTask);
	}

	public void tick(){
		GameManager manager = GameManager.getInstance();
		if( manager != null && manager.initialized == true ){
			long time = manager.currentTime();
			int day = manager.getDay();
			// Fields are read in the default time zone; in UTC, for example, 3,725,000 ms gives
			// 01:02:05.
			calendar.setTimeInMillis( time );
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			calendar.clear();
			String dateString = String.format(" %02d:%02d:%02d", hour, minute, second);
			// The label is the day number, then the R.string.clock text, then " HH:MM:SS".
			String viewString = "" + day + context.getString(R.string.clock) + dateString;
			clockView.setText(viewString);
			try {
				// blinking is flipped only when it disagrees with isDayOver, so afterwards it
				// always equals !isDayOver().
				if (manager.isDayOver()) {
					// 点滅を止める
					if( blinking ){
						blinking = !blinking;
					}
				} else {
					// 点滅再開
					if( !blinking ){
						blinking = !blinking;
					}
				}
			} catch (OutOfMemoryError e) {
				return;
			}
		} else {
			// An uninitialized manager cancels any pending tick.
			handler.removeCallbacks(tickTask);
		}
	}
}
