/*
 * Dining-door scene for day 1. A touch in one rectangle (520–582 by 375–500 scene units) opens
 * DoorDiningActivity. The pending check sends the player on to Scene01_4 once clearDinning is
 * recorded but enterDinning is not; Scene01_4 records enterDinning when its story 10501 ends.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.puzzle.DoorDiningActivity;

public class Scene01_12 extends BaseSceneActivity{


	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y){
		super.onSceneTouchDown(event, x, y);
		
		// Scaled back so the rectangle below is in unscaled scene units.
		x = (int) (x / scale);
		y = (int) (y / scale);
		
		GameManager manager = GameManager.getInstance();
		if(manager.getDay() == 1){
			if(x > 520 && y > 375 && x < 582 && y < 500){
				// 謎のパズルをタッチ. 
				Intent intent = new Intent(this, DoorDiningActivity.class);
				startActivity(intent);
			}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るボタンの処理. 
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// With keepBackHidden set, the key is left to the base class instead of returning to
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
		return "scene01_12_0";
		
	}



	@Override
	public int getSceneNumber() {
		return 1012;
	}

	@Override
	public boolean checkPendingStory() {
		// If the base class finds a pending story, this returns false and skips the redirect.
		if(super.checkPendingStory()){
			return false;
		}
		
		GameManager manager = GameManager.getInstance();
		
		// 日付1を含むが、まだ食堂に行ったことがない.
		if(manager.getDay() == 1 && manager.day1Events.contains(Day1Event.clearDinning) &&
				!(manager.day1Events.contains(Day1Event.enterDinning))){
			mapActivity.startScene(Scene01_4.class);
			return true;
		}
		
		
		return false;
	}




}
