/*
 * Handles the day-1 guest room, where the puzzle is solved by holding a finger still in one
 * rectangle for four seconds. Touch-down records the start point and starts a daemon timer. Moving
 * more than 50 units sets moved and cancels the timer, and touch-up or cancel also cancel it. A
 * timer that survives posts onHoldComplete through the handler. Solving sets clearGuestroom along
 * with four other day-1 clear flags and plays story 10802. After that, a touch on the left strip
 * records exitMantion and fades to black, and the end of that animation moves to Scene02_0.
 */
package jp.fentara.oneweekgame002.scene;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;

import java.util.Timer;
import java.util.TimerTask;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;

/**
 * 客室
 */
public class Scene01_2 extends BaseSceneActivity {

	
	
	/** タッチしたとき、動かしたかどうかの判定. */
	boolean moved = false;
	/**
	 * Scene-unit point where the current hold began; touch-move measures drift from here.
	 */
	int startX = 0;
	int startY = 0;

	/** 長押し判定用 */
	Timer holdTimer = null;
	/**
	 * Posts timer callbacks back to the thread that created the activity, where onHoldComplete
	 * runs.
	 */
	Handler handler = new Handler();
	
	
	
	
	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y){
		super.onSceneTouchDown(event, x, y);
		
		x = (int) (x / scale);
		y = (int) (y / scale);
		
		GameManager manager = GameManager.getInstance();
		if(manager.getDay() == 1){
			if(manager.day1Events.contains(Day1Event.clearGuestroom)){
				// 客室クリア後. 退出済みなら処理しない. 
				if(!(manager.day1Events.contains(Day1Event.exitMantion)) && 
						x > 14 && y > 320 && x < 100 && y < 795){
					// Saved before the fade, so the stored state already has exitMantion when
					// onAnimationEnd moves on to Scene02_0.
					manager.day1Events.add(Day1Event.exitMantion);
					manager.save();

					manager.playSe(this, 16);
					changeScene("scene_black", 5.0f);
				}
			}else{
				// 客室クリア前. 
				if(x > 369 && y > 694 && x < 493 && y < 798){
					// メモをタッチ. 
					if(!manager.day1Events.contains(Day1Event.clickGuestroomMemo)){
						// This story plays only until 10310 finishes, which records
						// clickGuestroomMemo.
						startStory(10310);
					}
				}else if(x > 430 && y > 330 && x < 588 && y < 516){
					
					// 長押し処理.
					if(!(manager.day1Events.contains(Day1Event.clearGuestroom))){
						// もうparzzleは解けているので無視. 
						moved = false;
						startX = x;
						startY = y;
						
						// Any earlier timer is cancelled first, so one hold never has two timers
						// running.
						if(holdTimer != null){
							holdTimer.cancel();
							holdTimer = null;
						}
						// 4秒後から100msおきに確認. 指を離すとタイマー解除. 
						holdTimer = new Timer(true);
						// Fires after 4000 ms and then every 100 ms; the first onHoldComplete
						// cancels the timer.
						holdTimer.schedule(new TimerTask(){
							@Override
							public void run() {
								handler.post(new Runnable() {
									public void run() {
										onHoldComplete();
									}
								});
							}
						}, 4000, 100); // 4 sec.
					}
					
				}
			}
		}
	}
	
	
	@Override
	public void onSceneTouchCancel(MotionEvent event, int x, int y){
		super.onSceneTouchCancel(event, x, y);
		
		if(holdTimer != null){
			holdTimer.cancel();
			holdTimer = null;
		}
	}
	
	@Override
	public void onSceneTouchMove(MotionEvent event, int x, int y){
		super.onSceneTouchMove(event, x, y);
		x = (int) (x / scale);
		y = (int) (y / scale);
		
		// Drift is measured from the start of the hold on each axis. A start x of 500 with a
		// current x of 551 moves 51 units and voids the hold.
		if(Math.abs(startX - x) > 50 || Math.abs(startY - y) > 50){
			// ある程度大きく動いたら無効. 
			moved = true;
			if(holdTimer != null){
				holdTimer.cancel();
				holdTimer = null;
			}
		}
	}
	
	@Override
	public void onSceneTouchUp(MotionEvent event, int x, int y){
		super.onSceneTouchUp(event, x, y);
		if(holdTimer != null){
			holdTimer.cancel();
			holdTimer = null;
		}
	}

	
	
	@Override
	public void onAnimationEnd(Animation anim){
		super.onAnimationEnd(anim);
		// Any finished animation brings the back button back. Only after the exit fade, once
		// exitMantion is set, does the scene move on to day 2.
		keepBackHidden = false;
		showBackButton();
		
		GameManager manager = GameManager.getInstance();
		if(manager.getDay() == 1 && manager.day1Events.contains(Day1Event.exitMantion)){
			mapActivity.startScene(Scene02_0.class);	// 2日目が始まります.
		}
	}

	@Override
	public void onDestroy() {
		if(holdTimer != null){
			holdTimer.cancel();
			holdTimer = null;
		}
		super.onDestroy();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るボタンの処理. 
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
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
		GameManager manager = GameManager.getInstance();
		if(manager.getDay() == 1){
			// Checked first: a cleared room that has not yet been exited shows scene01_2_2. Once
			// exitMantion is set, this falls through to the memo check.
			if(manager.day1Events.contains(Day1Event.clearGuestroom) && !(manager.day1Events.contains(Day1Event.exitMantion))){
				return "scene01_2_2";	// 客室クリア後の状態. 
			}else if(manager.day1Events.contains(Day1Event.clickGuestroomMemo)){
				return "scene01_2_0";	// メモ読んだあとの状態. 
			}else{
				return "scene01_2_1";	// 最初の状態. 
			}
		}
		return "scene01_2_0";
	}
	
	@Override
	public int getSceneNumber() {
		return 1002;
	}
	

	/**
	 * ホールドボタン完了. 
	 */
	void onHoldComplete(){
		if(holdTimer != null){
			holdTimer.cancel();
			holdTimer = null;
		}
		
		GameManager manager = GameManager.getInstance();
		
		// 日付1で、部屋の中がまだ終わってない.
		if(manager.getDay() == 1 && !(manager.day1Events.contains(Day1Event.clearGuestroom))){
			// moved is tested again because a queued callback can still run after a large move
			// cancelled the timer.
			if(!moved){
				// 客室クリア!
				completeGuestroom();
			}
		}
		
	}
	
	
	/**
	 * 客室の謎を解いた. 
	 */
	void completeGuestroom(){
		GameManager manager = GameManager.getInstance();
		// Besides the guest room, this marks the library and dining flags cleared. That stops the
		// library puzzle in Scene01_11 and the day-1 memo touches in Scene01_3 and Scene01_4.
		manager.day1Events.add(Day1Event.clearGuestroom);
		manager.day1Events.add(Day1Event.clearLibrary);
		manager.day1Events.add(Day1Event.clearTiltBlock);
		manager.day1Events.add(Day1Event.clearTiltBlockMessage);
		manager.day1Events.add(Day1Event.clearDinning);
		manager.save();
		
		// SEを鳴らし、背景を変えてストーリー開始. 
		manager.playSe(this, 6);
		changeScene("scene01_2_2", 3.0f);
		startStory(10802);
	}
	
	
	@Override
	public void onStoryFinished(int storyId) {
		super.onStoryFinished(storyId);
		GameManager manager = GameManager.getInstance();
		if(storyId == 10310){
			// メモを読み終えた.
			manager.day1Events.add(Day1Event.clickGuestroomMemo);
			manager.save();
			// A duration of 0.0 switches at once to the memo-read background, which is what
			// getSceneName returns once clickGuestroomMemo is set.
			changeScene("scene01_2_0", 0.0f);
			keepBackHidden = false;
			showBackButton();
		}
	}
	
	
	@Override
	public boolean checkPendingStory() {
		if(super.checkPendingStory()){
			return false;
		}
		GameManager manager = GameManager.getInstance();
		// Nothing starts on other days or once the room is solved.
		if(manager.getDay() != 1 || manager.day1Events.contains(Day1Event.clearGuestroom)){
			return false;
		}
		
		int storyId;
		if(!(manager.day1Events.contains(Day1Event.enterGuestroom))){
			// 初めて客室に入った.
			manager.day1Events.add(Day1Event.enterGuestroom);
			manager.save();
			keepBackHidden = true;
			hideBackButton();
			storyId = 10309;
		}else{
			storyId = 10801;
		}
		startStory(storyId);
		return true;
	}
	

}
