/*
 * Plays the opening video, or the ending one when the ending extra is true, full screen from raw
 * resources. When playback completes, the ending goes on to EndingActivity. The opening adds
 * showMovie to day 1's events and saves, but only when the game is on day 1; either way the screen
 * then closes. Pausing stops playback and drops the view reference, which onResume uses as its
 * sign to start the video again.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * 映画（オープニグ・エンディング）のアクティビティ
 *
 * 起動オプションに ”intent.putExtra("ending", true);” を付けるとエンディングとして起動
 * 付けないと、オープニングムービーで起動
 */
public class MovieActivity extends Activity {

	private VideoView videoView;	
	boolean isEnding = false;
	
	/**
	 * オープニング、エンディングのムービを表示する
	 * オプションは、”intent.putExtra("ending", true);”
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//フルスクリーンにする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//背景を半透明にする
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		//動画プレイヤーのレイアウトをセットする
		setContentView(R.layout.movieview);
		//VideoViewを取得する
		videoView = (VideoView) findViewById(R.id.video);
		// エンディングかどうかを判断する
		isEnding = getIntent().getBooleanExtra("ending", false);
        // The android.resource scheme with the raw resource id reads the video from the app's own
        // package.
        if (!isEnding) {
        	//動画ファイルの場所を指定する
        	videoView.setVideoPath("android.resource://" + getPackageName() + "/" + R.raw.opening);
        }
        else {
        	//動画ファイルの場所を指定する
        	videoView.setVideoPath("android.resource://" + getPackageName() + "/" + R.raw.ending);        	
        }		
		//先頭から再生する
		videoView.seekTo(0);

		//再生完了にリスナーを設定する
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// 指定してエンディング画面へ移行する
				if (isEnding) {
			        Intent intent = new Intent(MovieActivity.this, EndingActivity.class);
			        startActivity(intent);
				}
				else
				{
					// オープニング映像を見たので、見たフラグを設定する
					GameManager manager = GameManager.getInstance();
					// The day check keeps a later replay of the opening from adding or saving the
					// day 1 flag.
					if(manager.getDay() == 1){
						manager.day1Events.add(GameManager.Day1Event.showMovie);
						manager.save();
					}
				}
				//Activity終了
				finish();
			}
		});
		//	動画を開始する
		videoView.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// オープニング、エンディグ・ムービーが中断されたときの処理
		if (videoView != null) {
			if (videoView.isPlaying()) {
				// 再生中の場合は止める
				videoView.stopPlayback();
			}
			// A null videoView tells onResume that playback was stopped by a pause.
			videoView = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A movie that onPause stopped is opened again and plays from the start.
		if (videoView == null) {
			// This branch runs only after onPause; on first launch onCreate has already set
			// videoView and started playback.
			videoView = (VideoView) findViewById(R.id.video);
			videoView.resume();
			videoView.start();
		}
	}
}
