/*
 * Runs a hidden room on day 6. The first entry plays 60803, which records enterPath. Touching the
 * central region before clearSecretRoom plays 60804, which opens SlidePuzzleActivity with stage 1.
 * After clearSecretRoom, checkPendingStory plays sound effect 6, switches to the scene01_7_2
 * background and plays 60805, which records clearSecretRoomMes. From then on, and on any day after
 * 6, the same region leads to Scene01_8.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.puzzle.SlidePuzzleActivity;

/**
 * ゲストルーム隠し部屋
 *
 */
public class Scene01_7 extends BaseSceneActivity {
	
	@Override
	public void onStoryFinished(int storyId) {
		super.onStoryFinished(storyId);
		GameManager gm = GameManager.getInstance();
		switch (storyId) {
		case 60803: //第二階層に行く
			gm.day6Events.add(Day6Event.enterPath);
			gm.save();
			break;
			
		case 60804:
			//パズル画面に行く
			Intent intent = new Intent(this, SlidePuzzleActivity.class);
			intent.putExtra("stage", 1);
			startActivity(intent);
			break;
			
		case 60805: //部屋の中身を調べた
			gm.day6Events.add(Day6Event.clearSecretRoomMes);
			gm.save();
			break;
		}
	}
	
	@Override
	public boolean checkPendingStory() {
		if(!super.checkPendingStory()) {
			GameManager gm = GameManager.getInstance();
			if(gm.getDay()==6) { //6日目
				if(!gm.day6Events.contains(Day6Event.enterPath)) {
					startStory(60803);
					return true;
				} else if(gm.day6Events.contains(Day6Event.clearSecretRoom) && 
						!gm.day6Events.contains(Day6Event.clearSecretRoomMes)) {
					
					// The background changes to the one getSceneName returns once clearSecretRoom
					// is set, so it matches on later visits.
					gm.playSe(this, 6);
					changeScene("scene01_7_2", 3.0f);
					startStory(60805);
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y) {
		super.onSceneTouchDown(event, x, y);
		int mx = (int)(x/scale);
		int my = (int)(y/scale);
		
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// The region is x 173..594 and y 47..534. Days below 6 ignore the touch, and days above 6
		// go straight to Scene01_8.
		if(mx>172 && my>46 && mx<595 && my<535) {
			if(day==6) {
				if(!gm.day6Events.contains(Day6Event.clearSecretRoom)) {
					startStory(60804);
					return;
				}
				// Between clearing the puzzle and finishing 60805, touches here do nothing.
				if(!gm.day6Events.contains(Day6Event.clearSecretRoomMes)) {
					return;
				}
			} else if(day<=6) {
				return;
			}
			mapActivity.startScene(Scene01_8.class);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACKボタンの処理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//復習アニメ中は処理しない
			if(rememberView == null) {
				mapActivity.startScene(Scene01_3.class);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public String getSceneName() {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// scene01_7_2 is used after day 6 or once clearSecretRoom is set on day 6. Otherwise it is
		// scene01_7_1.
		if(day>6) {
			//すべての仕掛けが解除されいた
			return "scene01_7_2";
		} else if(day==6) {
			if(gm.day6Events.contains(Day6Event.clearSecretRoom)) {
				return "scene01_7_2";
			}
		}
		return "scene01_7_1";
	}
	@Override
	public int getSceneNumber() {
		return 1007;
	}
}
