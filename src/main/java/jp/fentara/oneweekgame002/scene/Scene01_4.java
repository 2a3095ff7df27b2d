/*
 * Dining-room scene. On day 1 the pending check plays story 10501 until enterDinning is recorded.
 * Before the guest room is solved, a memo touch plays 10503 once the guest room has been entered.
 * On day 5, holding the timeTable item before clearWaterPlant gives story 50803 on arrival and
 * 50804 from one touch area. Back returns to Scene01_1 unless keepBackHidden is set.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.AbstractCollection;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Item;

/**
 * 食堂
 */
public class Scene01_4 extends BaseSceneActivity{

	
	
	
	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y){
		super.onSceneTouchDown(event, x, y);
		
		// Scaled to scene units so the rectangle bounds below match.
		x = (int) (x / scale);
		y = (int) (y / scale);
		
		GameManager manager = GameManager.getInstance();
		int day = manager.getDay();
		int storyId = -1;
		
		switch(day){
		case 1:
			// 日付1で客室がまだクリアされていない.
			if(manager.day1Events.contains(Day1Event.clearGuestroom)){
				break;
			}
			if(x > 403 && y > 646 && x < 538 && y < 746){
				//　メモをタッチ. 
				if(manager.day1Events.contains(Day1Event.enterGuestroom)){
					storyId = 10503;
				}
			}
			break;
		case 5:	
			// 時間表を持っていて、まだclearWaterPlantでない状態.
			if(manager.items.contains(Item.timeTable) && !(manager.day5Events.contains(Day5Event.clearWaterPlant))){
				if(x > 656 && y > 425 && x < 760 && y < 770){
					storyId = 50804;
				}
			}
			break;
		}
		
		if(storyId != -1){
			startStory(storyId);
		}
		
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
			// Before exitMantion, day 1 shows scene01_4_1; after it, and on every other day,
			// scene01_4_0 is shown.
			if(!(manager.day1Events.contains(Day1Event.exitMantion))){
				return "scene01_4_1";	// 客室から出た直後. 
			}
		}
		return "scene01_4_0";	// 初期状態. 
	}
	
	@Override
	public int getSceneNumber() {
		return 1004;
	}
	
	
	@Override
	public void onStoryFinished(int storyId) {
		super.onStoryFinished(storyId);
		GameManager manager = GameManager.getInstance();
		Enum event = null;
		AbstractCollection eventList = null;
		
		// Only 10501 maps to a flag; other ids finish without saving.
		switch(storyId){
		case 10501:
			eventList = manager.day1Events;
			event = Day1Event.enterDinning;
			break;
		}
		
		if(event != null && eventList != null){
			eventList.add(event);
			manager.save();
		}
	}
	

	@Override
	public boolean checkPendingStory() {
		if(super.checkPendingStory()){
			return false;
		}
		GameManager manager = GameManager.getInstance();
		int day = manager.getDay();
		int storyId = -1;
		
		switch(day){
		case 1:
			// 日付1で客室未クリア. まだ食堂に行ったことがない.
			if(manager.day1Events.contains(Day1Event.clearGuestroom) || manager.day1Events.contains(Day1Event.enterDinning)){
				break;
			}
			storyId = 10501;
			break;
		case 5:
			// 日付5. 時間表を持っていて、clearWaterPlant前.
			if(manager.items.contains(Item.timeTable) && !(manager.day5Events.contains(Day5Event.clearWaterPlant))){
				storyId = 50803;
			}
			break;
		}

		if(storyId != -1){
			startStory(storyId);
			return true;
		}
		return false;
	}



}
