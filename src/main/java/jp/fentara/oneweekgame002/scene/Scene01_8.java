/*
 * Runs a basement on day 6 that ends the game. The first entry plays 60806, which records
 * enterBasement. Touching the figure plays 60807 first, which records lookAngela, then 60808,
 * which opens RotationPuzzleActivity. Once clearAngela is set, checkPendingStory loads story
 * tweets 602 and plays 60809. Its end records clearAngelaMes and clear, saves, and calls
 * startDayClear. Back returns to Scene01_3.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.puzzle.RotationPuzzleActivity;

/**
 * 1-3 地下室
 *
 */
public class Scene01_8 extends BaseSceneActivity {
	
	@Override
	public void changeBackground(int sceneKind) {
		// ゲームクリア文登場
		if(sceneKind==0) {
			changeScene("scene01_8_0",3.0f);
		}
	}
	
	@Override
	public void onStoryFinished(int storyId) {
		super.onStoryFinished(storyId);
		GameManager gm = GameManager.getInstance();
		switch (storyId) {
		case 60806: //地下室に行く
			gm.day6Events.add(Day6Event.enterBasement);
			gm.save();
			break;
			
		case 60807: //アンジェラを見た
			gm.day6Events.add(Day6Event.lookAngela);
			gm.save();
			break;
			
		case 60808:
			//パズル画面に行く
			Intent intent = new Intent(this, RotationPuzzleActivity.class);
			startActivity(intent);
			break;
			
		case 60809: //文読み終わった
			// Both flags are added before a single save, so they are stored together ahead of
			// startDayClear.
			gm.day6Events.add(Day6Event.clearAngelaMes);
			//ゲームクリア
			gm.day6Events.add(Day6Event.clear);
			gm.save();
			startDayClear();
			break;
		}
	}
	
	
	@Override
	public boolean checkPendingStory() {
		if(!super.checkPendingStory()) {
			GameManager gm = GameManager.getInstance();
			if(gm.getDay()==6) { //6日目
				if(!gm.day6Events.contains(Day6Event.enterBasement)) {
					startStory(60806);
					return true;
				} else if(gm.day6Events.contains(Day6Event.clearAngela) && 
						!gm.day6Events.contains(Day6Event.clearAngelaMes)) {
					gm.loadStoryTweets(602);
					startStory(60809);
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
		if(gm.getDay()==6) {
			// The region is x 395..539 and y 471..767. Once clearAngela is set, touches here start
			// nothing.
			if(mx>394 && my>470 && mx<540 && my<768) {
				//アンジェラに話しかける
				int nextStoryId;
				if(!gm.day6Events.contains(Day6Event.lookAngela)) {
					nextStoryId = 60807;
				} else {
					if(gm.day6Events.contains(Day6Event.clearAngela)) {
						return;
					}
					nextStoryId = 60808;
				}
				startStory(nextStoryId); 
				return;
			}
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
		// scene01_8_0 is used after clearAngela on day 6 and on any later day. Otherwise it is
		// scene01_8_1.
		if(day==6 && gm.day6Events.contains(Day6Event.clearAngela)) {
			//すべての仕掛けが解除されいた
			return "scene01_8_0";
		} else if(day>6) {
			return "scene01_8_0";
		}
		return "scene01_8_1";
	}
	@Override
	public int getSceneNumber() {
		return 1008;
	}
	
}
