/*
 * Runs one guest-room scene. It reacts to finished stories, touches, hint requests, remember
 * attempts and the back key by reading and adding flags in the shared GameManager day1Events set,
 * saving after each added flag. On entry, checkPendingStory plays the opening story 10401 until
 * its completion records enterRoom1, and it starts the remember animation while the paper is
 * unsolved. Touching the papers plays 10402 until tryStartRemember accepts tweet 1072. That
 * records clearPaper and plays 10403, which chains to 10404. Back returns to Scene01_1 unless a
 * remember view is showing.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;

/**
 * ゲストルーム2
 *
 */
public class Scene01_5 extends BaseSceneActivity {
	
	@Override
	public void onStoryFinished(int storyId) {
		GameManager gm = GameManager.getInstance();
		switch (storyId) {
		case 10401: //1日目 ゲストルーム2に入る
			
			//ゲストルームに入れたフラグを立てる
			gm.day1Events.add(Day1Event.enterRoom1);
			gm.save();
			break;
			
		case 10403: //部屋を調べ終えた
			startStory(10404);
			break;
		}
	}
	@Override
	public void onCandyClicked() {
		GameManager gm = GameManager.getInstance();
		if(gm.getDay()==1) {
			int hintId = 0;
			// Inside the guest room with the paper unsolved, the hint is 1020. Otherwise it is
			// 1030, unless clearDinning is already set, in which case no candy is used.
			// canShowCandy tests the same conditions, so the two must change together.
			if(gm.day1Events.contains(Day1Event.enterGuestroom) && !gm.day1Events.contains(Day1Event.clearPaper)) {
				hintId = 1020;
			} else {
				if(gm.day1Events.contains(Day1Event.clearDinning)) {
					return;
				}
				hintId = 1030;
			}
			useCandyForHint(hintId);
		}
	}
	@Override
	public boolean canShowCandy() {
		GameManager gm = GameManager.getInstance();
		if(gm.getDay()==1) {
			// Shows the candy exactly when onCandyClicked would use a hint: either the room is
			// entered and the paper is unsolved, or clearDinning is not yet set.
			if(gm.day1Events.contains(Day1Event.enterGuestroom) && !gm.day1Events.contains(Day1Event.clearPaper)) {
				return true;
			}
			if(!gm.day1Events.contains(Day1Event.clearDinning)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean checkPendingStory() {
		// Every path in this override returns false, even after it starts a story.
		if(!super.checkPendingStory()) {
			GameManager gm = GameManager.getInstance();
			if(gm.getDay()==1) {
				//ゲストルームに入った後
				if(gm.day1Events.contains(Day1Event.enterGuestroom)) {
					if(!gm.day1Events.contains(Day1Event.clearPaper)) {
						//復習モード開始
						startRememberAnim();
					}
				}
				
				// Can run in the same call as startRememberAnim above. 10401 stops once its
				// completion adds enterRoom1, so it plays once per save.
				if(!gm.day1Events.contains(Day1Event.clearGuestroom)) {
					if(!gm.day1Events.contains(Day1Event.enterRoom1)) {
						//最初の一声
						startStory(10401);
					}
				}
			}
		}
		return false;
	}
	
	
	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y) {
		super.onSceneTouchDown(event, x, y);
		// Converts touch pixels to design coordinates. Some bounds are stored pre-multiplied by
		// 0.75: 768*0.75f=576, 852*0.75f=639 and 976*0.75f=732, so the papers region is x 577..731
		// and y 640..765.
		int mx = (int)(x/scale);
		int my = (int)(y/scale);
		
		
		GameManager gm = GameManager.getInstance();
		if(gm.getDay()==1) {
			//ゲストルームに入っている
			if(!gm.day1Events.contains(Day1Event.clearGuestroom)) {
				if(!gm.day1Events.contains(Day1Event.enterGuestroom)) {
					return;
				}
				//書類
				if(mx>(int)(768*0.75f) && my>(int)(852*0.75f) && mx<(int)(976*0.75f) && my<766) {
					int nextStoryId = gm.day1Events.contains(Day1Event.clearPaper)?
							10404 : //2回目
							10402; //1回目
					startStory(nextStoryId); 
					return;
				}
				//名刺メッセ時
				if(mx>(int)(502*0.75f) && my>(int)(368*0.75f) && mx<670 && my<(int)(751*0.75f)) {
					if(!gm.day1Events.contains(Day1Event.clearPaper)) {
						startStory(10405); 
					}
					return;
				}
			}
		} 
	}
	
	/**
	 * Only tweet 1072 is accepted, and only between entering the guest room and clearing the paper.
	 * clearPaper is saved before 10403 starts, so a repeat remember returns false.
	 */
	@Override
	public boolean tryStartRemember(int tweetId) {
		// The base class gets the first chance to accept the tweet.
		if(super.tryStartRemember(tweetId)) {
			return true;
		}
		GameManager gm = GameManager.getInstance();
		if(gm.getDay()==1) {
			//まだ復習フラグをクリアしていない
			if(tweetId==1072) {
				if(gm.day1Events.contains(Day1Event.enterGuestroom)) {
					if(!gm.day1Events.contains(Day1Event.clearPaper)) {
						// The flag is saved before the animation is cleared and 10403 starts.
						gm.day1Events.add(Day1Event.clearPaper);
						gm.save();
						clearRememberAnim();
						startStory(10403);
						return true;
					}
				}
			}
		}
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACKボタンの処理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//復習アニメ中は処理しない
			if(rememberView == null) {
				mapActivity.startScene(Scene01_1.class);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public String getSceneName() {
		GameManager gm = GameManager.getInstance();
		if(gm.getDay()==1) {
			// Only day 1 before exitMantion uses scene01_5_1. Every other day or state uses
			// scene01_5_0.
			if(!gm.day1Events.contains(Day1Event.exitMantion)) {
				return "scene01_5_1";
			}
		}
		return "scene01_5_0";
	}
	@Override
	public int getSceneNumber() {
		return 1005;
	}
}
