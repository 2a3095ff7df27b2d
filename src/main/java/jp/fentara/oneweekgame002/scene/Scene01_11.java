/*
 * Runs the day-1 library puzzle: touches are scaled into scene units and matched against fixed
 * rectangles. Seven taps on the book area, each within 100 units of the one before and all within
 * ten seconds of the first, set clearLibrary, save, and open the quiz-clear screen. The touch
 * handler, the timeout and cancelTapSequence share the tap count, the last position and a daemon
 * timer. Once clearLibrary is set, the puzzle, its sound and the candy hint stop, and the pending
 * check sends the player to Scene01_3 until enterLibrary is recorded.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.QuizClearActivity;

/**
 * 図書館内部.
 */
public class Scene01_11 extends BaseSceneActivity{

	
	/** 連打状態の時間切れ判定用 */
	Timer tapTimer = null;
	/**
	 * Timer callbacks run on a background thread. Posting through this handler runs onTapTimeout
	 * on the thread that created the activity.
	 */
	Handler handler = new Handler();
	/**
	 * The number of taps counted so far. A value of 0 together with a null tapTimer means no
	 * sequence is running.
	 */
	int tapCount;
	int lastX;
	int lastY;
	
	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y){
		super.onSceneTouchDown(event, x, y);
		
		// Dividing by scale turns screen pixels into the unscaled scene units that all the
		// rectangles below use.
		x = (int) (x / scale);
		y = (int) (y / scale);
		
		GameManager manager = GameManager.getInstance();
		if(manager.getDay() == 1){
			if(x > 341 && y > 208 && x < 420 && y < 298){
				// 本棚直接タッチ.
				cancelTapSequence();
				startStory(10701);
			}else if(x > 173 && y > 32 && x < 588 && y < 874){
				// 本の部分をタッチ. 
				if(x > 522 && y > 377 && x < 579 && y < 499){
					// 主のいる本を押した... 連打状態を解除. 
					cancelTapSequence();
				}else if(!(manager.day1Events.contains(Day1Event.clearLibrary))){
					// 連打処理... もうparzzleは解けているので無視. 
					if(tapCount == 0 && tapTimer == null){
						
						// 10秒後回し始め.
						tapTimer = new Timer(true);
						// The timer starts once per sequence, and later taps do not restart it, so
						// all seven taps must land within 10 seconds of the first. For example,
						// taps at 0 s and 9.5 s both count, but at 10 s the timeout resets
						// tapCount to 0.
						tapTimer.schedule(new TimerTask(){
							@Override
							public void run() {
								handler.post(new Runnable() {
									public void run() {
										onTapTimeout();
									}
								});
							}
						}, 10000, 10000); // 10 sec.
						
						tapCount++;
						lastX = x;
						lastY = y;
						
						
					}else{
						// 前に押した場所と同じ場所を押していれば連打継続. 
						if(Math.abs(lastX - x) < 100 && Math.abs(lastY - y) < 100){
							lastX = x;
							lastY = y;
							tapCount++;
							
							// パズル完了.
							if(tapCount >= 7){
								// The first tap set tapCount to 1, so the seventh close tap
								// completes the puzzle. The timer is stopped so no timeout arrives
								// afterwards.
								if(tapTimer != null){
									tapTimer.cancel();
									tapTimer = null;
								}
								finishLibraryPuzzle();
							}
							
						}else{
							// A tap far from the last one only resets the sequence and does not
							// count as tap one of a new one, so the next tap starts over.
							cancelTapSequence();
						}
					}
				
					// 連打中は効果音を鳴らす. 
					manager.playSe(this, 7);
				}
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		// Cancelling here stops the daemon timer, so no timeout is posted after the activity is
		// gone.
		if(tapTimer != null){
			tapTimer.cancel();
			tapTimer = null;
		}
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るボタンの処理. 
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// While keepBackHidden is set, the key goes to the base class instead of leaving for
			// Scene01_1.
			if(!keepBackHidden){
				mapActivity.startScene(Scene01_1.class);
				return false;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public String getSceneName() {
		return "scene01_11_0";
	}



	@Override
	public int getSceneNumber() {
		return 1011;
	}



	/**
	 * 本をめくる処理終了.
	 */
	void cancelTapSequence(){
		if(tapTimer != null){
			tapTimer.cancel();
			tapTimer = null;
		}
		// 進捗を消す. 
		GameManager manager = GameManager.getInstance();
		// tapCount is cleared only on day 1 before the puzzle is solved; otherwise it keeps its
		// value.
		if(manager.getDay() == 1){
			if(!(manager.day1Events.contains(Day1Event.clearLibrary))){
				tapCount = 0;
			}
		}
	}
	
	/**
	 * 図書館パズル終了!
	 */
	void finishLibraryPuzzle(){
		GameManager manager = GameManager.getInstance();
		// The flag is saved before the quiz screen starts. From then on, canShowCandy is false and
		// checkPendingStory redirects to Scene01_3.
		manager.day1Events.add(Day1Event.clearLibrary);
		manager.save();
		manager.playSe(this, 4);
		
		Intent intent = new Intent(this, QuizClearActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 10秒経ったら何もせずに止める. 
	 */
	void onTapTimeout(){
		cancelTapSequence();
	}
	
	
	@Override
	public boolean canShowCandy() {
		GameManager manager = GameManager.getInstance();
		if(manager.getDay() == 1){
			if(!(manager.day1Events.contains(Day1Event.clearLibrary))){
				return true;
			}
		}
		return false;
	}



	/**
	 * キャンディを使用してヒントを表示. 
	 */
	@Override
	public void onCandyClicked() {
		GameManager manager = GameManager.getInstance();
		if(manager.getDay() == 1){
			if(!(manager.day1Events.contains(Day1Event.clearLibrary))){
				useCandyForHint(1060);
			}
		}
	}

	@Override
	public boolean checkPendingStory() {
		// If the base class finds a pending story, this returns false and skips the library
		// redirect.
		if(super.checkPendingStory()){
			return false;
		}
		
		GameManager manager = GameManager.getInstance();
		
		// 日付1で図書館をクリア済みだが、enterLibraryがまだ.
		if(manager.getDay() == 1 && manager.day1Events.contains(Day1Event.clearLibrary) &&
				!(manager.day1Events.contains(Day1Event.enterLibrary))){
			mapActivity.startScene(Scene01_3.class);
			return true;
		}
		return false;
	}



}
