/*
 * Game-over screen: plays SE 5, then two seconds later shows a dialog offering retry or end. The
 * timer thread posts the dialog to the main thread through handler. Both buttons call
 * exitOrRestart, which either calls retryDay and reopens StartActivity, or moves the task to the
 * back and kills the process. The back key is ignored. If GameManager is not initialized on
 * resume, the screen just finishes.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class GameOverActivity extends Activity {

	Timer timer = null;
	Handler handler = new Handler();
	/**
	 * Set only by the retry button, and read once in exitOrRestart.
	 */
	boolean retry = false;

	private void showRetryDialog(){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		alertDialogBuilder.setPositiveButton(R.string.retry_game,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						retry = true;
						dialog.dismiss();
						exitOrRestart();
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.end_game,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						exitOrRestart();
					}
				});
		// Because it is not cancelable, back and outside taps cannot close the dialog; one of the
		// two buttons must be chosen.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage("Game Over");
		alertDialogBuilder.create().show();
	}
	
	private void exitOrRestart(){
		if( retry ){
			GameManager gameManager = GameManager.getInstance();
			gameManager.retryDay();
			Intent intent = new Intent( this, StartActivity.class );
			// CLEAR_TOP clears activities above an existing StartActivity instead of stacking a
			// new one on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// 終了
			moveTaskToBack(true);
			// Kills this app's own process right after its task is moved to the background.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Hide the title bar.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.gameover);

		// ゲームオーバー音
		final GameManager gameManager = GameManager.getInstance();
		gameManager.playSe(this, 5);
		
		timer = new Timer( true );
		TimerTask dialogTask = new TimerTask() {
			@Override
			public void run() {
				handler.post( new Runnable(){
					@Override
					public void run() {
						showRetryDialog();
					}
				});
			}
		};
		// 2秒後にリトライダイアログ表示
		timer.schedule( dialogTask, 2000 );
	}

	@Override
	public void onDestroy(){
		// A screen closed before its dialog is due shows none.
		timer.cancel();
		// Cancelling the timer cannot recall a dialog post already handed to handler; this removes
		// that post too.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// 無効化する
				return false;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume(){
		super.onResume();

		// ゲームが初期化されていない場合は表示してもしょうがない
		GameManager gameManager = GameManager.getInstance();
		// Only the uninitialized case finishes; onDestroy then cancels the pending dialog.
		if(gameManager.initialized == false){
			this.finish();
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
}
