/*
 * Library-entrance scene whose touches, hints, stories and background depend on the day and on
 * that day's event flags in GameManager. The touch, candy, pending-story and tweet handlers each
 * switch on the day to choose what to start. onStoryFinished maps each finished story id to a flag
 * to record, or to the next story, animation or puzzle. On day 5, for example, checkPendingStory
 * plays 50403, whose end starts the remember animation. Tweet 5041 then leads to 50404, 50405 and
 * 50406, and the end of 50406 records findBook. After the day-6 bookshelf message, and on every
 * later day, the left area leads to Scene01_7.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.AbstractCollection;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.puzzle.MatchingPuzzleActivity;

public class Scene01_3 extends BaseSceneActivity{

	
	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y){
		super.onSceneTouchDown(event, x, y);
		
		x = (int) (x / scale);
		y = (int) (y / scale);
		
		GameManager manager = GameManager.getInstance();
		int day = manager.getDay();
		// -1 means no story. Each case sets at most one id, and a single startStory runs after the
		// switch.
		int storyId = -1;
		
		switch(day){
		case 1:
			// Once the guest room is solved, the memo no longer responds on day 1.
			if(manager.day1Events.contains(Day1Event.clearGuestroom)){
				break;
			}
			if(x > 197 && y > 705 && x < 318 && y < 806){
				//　メモをタッチ. 
				if(manager.day1Events.contains(Day1Event.enterGuestroom)){
					storyId = 10703;
				}
			}
			break;
		case 5:	
			// This case has no rectangle, so any touch replays 50405 while the book is found and
			// the warehouse is not cleared. Because findBook is already set, the end of 50405 does
			// not chain on to 50406.
			if(manager.day5Events.contains(Day5Event.findBook) && !(manager.day5Events.contains(Day5Event.clearWarehouse))){
				storyId = 50405;	
			}
			break;
		case 6:
			// Angelaを思い出したあと. 
			if(manager.day6Events.contains(Day6Event.telephoneAngela) && !(manager.day6Events.contains(Day6Event.clearBookshelf))){
				if(x > 358 && y > 441 && x < 455 && y < 584){
					storyId = 60801;
				}
			}
			// 解いた後, 7にいく. 
			if(manager.day6Events.contains(Day6Event.clearBookshelfMes)){
				if(x > 129 && y > 291 && x < 331 && y < 733){
					mapActivity.startScene(Scene01_7.class);
					return;
				}
			}
			break;
		default:
			// Days 2 to 4 also land here and do nothing; only day 7 onward uses the exit area.
			if(day > 6){
				if(x > 129 && y > 291 && x < 331 && y < 733){
					mapActivity.startScene(Scene01_7.class);
					return;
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
		int day = manager.getDay();
		// For example, day 6 before the message shows scene01_3_0, while day 7 always shows
		// scene01_3_2.
		if(day > 6 || (day == 6 && manager.day6Events.contains(Day6Event.clearBookshelfMes))){
			// 日付6以降. 本棚を解き終わってから.
			return "scene01_3_2";
		}
		if(day == 1){
			if(!(manager.day1Events.contains(Day1Event.exitMantion))){
				return "scene01_3_1";	// 客室から出た直後. 
			}
		}
		return "scene01_3_0";	// 初期状態. 
	}
	
	@Override
	public int getSceneNumber() {
		return 1003;
	}
	
	
	/**
	 * パズルの結果. 0なら本棚クリア後の背景へ.
	 */
	@Override
	public void changeBackground(int result) {
		// Any non-zero result leaves the background unchanged.
		if(result == 0){
			GameManager.getInstance().playSe(this, 6);
			changeScene("scene01_3_2", 3.0f);
		}
	}
	
	
	@Override
	public boolean canShowCandy() {
		GameManager manager = GameManager.getInstance();
		int day = manager.getDay();
		// These conditions match those in onCandyClicked, so the candy shows only when a hint id
		// would be found.
		switch(day){
		case 4:
			if(manager.day4Events.contains(Day4Event.meetMarcus) && !(manager.day4Events.contains(Day4Event.rememberMistery))){
				return true;
			}
			break;
		case 5:
			if(manager.day5Events.contains(Day5Event.meetMarcus) && manager.day5Events.contains(Day5Event.meetWarrent) && !(manager.day5Events.contains(Day5Event.findBook))){
				return true;
			}
			break;
		}
		return false;
	}



	@Override
	public void onCandyClicked() {
		GameManager manager = GameManager.getInstance();
		int day = manager.getDay();
		int hintId = -1;
		switch(day){
		case 4:
			if(manager.day4Events.contains(Day4Event.meetMarcus) && !(manager.day4Events.contains(Day4Event.rememberMistery))){
				hintId = 4070;
			}
			break;
		case 5:
			if(manager.day5Events.contains(Day5Event.meetMarcus) && manager.day5Events.contains(Day5Event.meetWarrent) && !(manager.day5Events.contains(Day5Event.findBook))){
				hintId = 5040;
			}
			break;
		}
		
		if(hintId != -1){
			useCandyForHint(hintId);
		}
	}
	
	
	@Override
	public void onStoryFinished(int storyId) {
		super.onStoryFinished(storyId);
		GameManager manager = GameManager.getInstance();
		// event and eventList are set together. Cases that only start something else leave them
		// null, so nothing is saved for them.
		Enum event = null;
		AbstractCollection eventList = null;
		
		switch(storyId){
		case 10702:
			eventList = manager.day1Events;
			event = Day1Event.enterLibrary;
			break;
		case 40303:
			eventList = manager.day4Events;
			event = Day4Event.examineMystery;
			break;
		case 50403:
			// メモリー起動. 
			startRememberAnim();
			break;
		case 50404:
			startStory(50405);
			break;
		case 50405:
			// 50405 also plays from a touch after findBook is set; this guard stops it chaining
			// again.
			if(!(manager.day5Events.contains(Day5Event.findBook))){
				startStory(50406);
			}
			break;
		case 50406:
			eventList = manager.day5Events;
			event = Day5Event.findBook;
			break;
		case 60801:
			// Angela謎. 
			Intent intent = new Intent(this, MatchingPuzzleActivity.class);
			intent.putExtra("stage", 0);
			startActivity(intent);
			return;
		case 60802:
			// パズル完了後メッセージ
			eventList = manager.day6Events;
			event = Day6Event.clearBookshelfMes;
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
		int storyId = -1;
		int day = manager.getDay();
		switch(day){
		case 1:
			// 日付1で客室未クリア. まだenterLibraryがない.
			if(manager.day1Events.contains(Day1Event.clearGuestroom) || manager.day1Events.contains(Day1Event.enterLibrary)){
			}else{
				storyId = 10702;
			}
			break;
		case 4:
			// 日付4を含む. マルカス来た. まだ思い出してない.
			if(manager.day4Events.contains(Day4Event.meetMarcus)){
				// Both can happen on one visit: the remember animation starts and, until
				// clearBoxMes is set, story 40302 also plays. The animation alone still returns
				// false.
				if(!(manager.day4Events.contains(Day4Event.rememberMistery))){
					startRememberAnim();
				}
				if(!(manager.day4Events.contains(Day4Event.clearBoxMes))){
					storyId = 40302; 
				}
			}
			break;
		case 5:
			// 日付5. マルカスとウォーレントに会った後. 本をまだ見つけていない.
			if(manager.day5Events.contains(Day5Event.meetMarcus) && manager.day5Events.contains(Day5Event.meetWarrent)){
				if(!(manager.day5Events.contains(Day5Event.findBook))){
					storyId = 50403;
				}
			}
			break;
		case 6:
			// 日付6. 本棚を解いたあと. メッセージ前. 
			if(manager.day6Events.contains(Day6Event.clearBookshelf)){
				if(!(manager.day6Events.contains(Day6Event.clearBookshelfMes))){
					storyId = 60802; 
				}
			}
			break;
		}
		
		if(storyId != -1){
			startStory(storyId);
			return true;
		}
		return false;
	}




	@Override
	public boolean tryStartRemember(int tweetId){
		// The base class gets the tweet first, and a true result ends handling here.
		if(super.tryStartRemember(tweetId)){
			return true;
		}
		
		GameManager manager = GameManager.getInstance();
		AbstractCollection eventList = null;
		Enum event = null;
		int nextStoryId = -1;
		
		int day = manager.getDay();
		switch(day){
		case 4:
			// Only tweet 4045 counts on day 4. It records rememberMistery and continues with
			// 40303.
			if(tweetId == 4045 && manager.day4Events.contains(Day4Event.meetMarcus) && 
					!(manager.day4Events.contains(Day4Event.rememberMistery))){
				
				eventList = manager.day4Events;
				event = Day4Event.rememberMistery;
				nextStoryId = 40303;
				
			}
			break;
		case 5:
			// Tweet 5041 records no flag; findBook is added only when 50406 ends.
			if(tweetId == 5041 && manager.day5Events.contains(Day5Event.meetMarcus) && 
					manager.day5Events.contains(Day5Event.meetWarrent) &&
					!(manager.day5Events.contains(Day5Event.findBook))){
				
				nextStoryId = 50404;
			}
			break;
		}
		
		if(eventList != null && event != null){
			eventList.add(event);
			// 思い出したことを保存.
			manager.save();
		}
		// A matched tweet clears the remember animation, starts its follow-up story and returns
		// true; an unmatched tweet returns false.
		if(nextStoryId != -1){
			clearRememberAnim();
			startStory(nextStoryId);
			return true;
		}
		return false;
	}
	

}
