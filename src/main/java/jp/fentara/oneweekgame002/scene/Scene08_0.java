/*
 * Runs scene 8000. checkPendingStory uses day, clock and flags to start one story or user message.
 * onStoryFinished sets meetWarrent after story 50301, and onUserPartFinished chains message 8/502.
 * Touches open the ten-key puzzle on day 2 or move to Scene08_1.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.TenkeyActivity;

public class Scene08_0 extends BaseSceneActivity {

	@Override public String getSceneName() { return "scene08_0"; }
	@Override public int getSceneNumber() { return 8000; }

	// 未実行のストーリーがあれば開始し、開始したらTrue
	@Override public boolean checkPendingStory() {
		if (super.checkPendingStory()) return false;

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		int clock = gm.getClockMinutes();

		switch (day) {
		case 2:
			// Once the ten-key puzzle is cleared, each visit while clearTenkeyMes is unset drops
			// the math memo, saves and moves to Scene08_1 without playing anything here.
			if (gm.day2Events.contains(GameManager.Day2Event.clearTenkey) && !gm.day2Events.contains(GameManager.Day2Event.clearTenkeyMes)) {
				// 数式メモ削除
				gm.items.remove(GameManager.Item.mathMemo);
				gm.save();
				mapActivity.startScene(Scene08_1.class);
				return true;
			} else if (!gm.items.contains(GameManager.Item.manual) && gm.day2Events.contains(GameManager.Day2Event.clearRadio)) {
				startStory(20901);
				return true;
			}
			break;
		case 3:
			if (clock >= 11 * 60 && clock < 13 * 60) {
				startUserMessage(9, 301);
				return true;
			}
			break;
		case 4:
			if (clock >= 12 * 60 && clock < 13 * 60) {
				startUserMessage(6, 402);
				return true;
			}
			break;
		case 5:
			// Checked before the 9:00 to 24:00 message, so story 50301 plays first. Its end sets
			// meetWarrent, which stops this entry.
			if (gm.day5Events.contains(GameManager.Day5Event.meetMarcus) && !gm.day5Events.contains(GameManager.Day5Event.meetWarrent)) {
				startStory(50301);					
				return true;
			}

			if (clock >= 9 * 60 && clock < 24 * 60) {
				startUserMessage(8, 501);
				return true;
			}
			
			break;
		case 6:
			if (clock >= 10 * 60 && clock < 13 * 60) {
				startUserMessage(5, 603);
				return true;
			}
			break;
		case 7:
			if (gm.day7Events.contains(GameManager.Day7Event.meetMarcus) && !gm.day7Events.contains(GameManager.Day7Event.enterNumber)) {
				startStory(70201);
				return true;
			}
			break;
		}
		
		return false;
	}

	// アイテムストーリー終了
	@Override public void onStoryFinished(int storyId) {
		super.onStoryFinished(storyId);

		GameManager gm = GameManager.getInstance();
		if (storyId == 50301) {
			gm.day5Events.add(GameManager.Day5Event.meetWarrent);
			gm.save();
		}
	}
	
	@Override public void onUserPartFinished(int userId, int part) {
		super.onUserPartFinished(userId, part);
		
		GameManager gm = GameManager.getInstance();
		if (userId == 8 && part == 501) {
			// 基板5未入手かつサイレン未完了なら続きのメッセージ
			if (!gm.items.contains(GameManager.Item.circuitBlock5) && !gm.day5Events.contains(GameManager.Day5Event.circuitSiren)) {
				startUserMessage(8, 502);
				return;
			}
			
		}
		
	}

	// タッチ時処理 (x,yは補正前の座標)
	@Override public void onSceneTouchDown(MotionEvent event, int x, int y) {
		super.onSceneTouchDown(event, x, y);

		int ix = (int)(x / scale);
		int iy = (int)(y / scale);
		
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();

		// On day 2 before clearTenkey, every touch returns here. Only the ten-key rectangle works,
		// and the Scene08_1 rectangle below is never checked.
		if (day == 2) {
			if (!gm.day2Events.contains(GameManager.Day2Event.clearTenkey)) {
				if(ix > 414 && iy > 282 && ix < 747 && iy < 485) {
					startActivity(new Intent(this, TenkeyActivity.class));
				}
				return;
			}
		} 
		
		// scene08_1へ移動
		if (day >= 2) { 
			if(ix > 408 && iy > 265 && ix < 764 && iy < 498) {
				mapActivity.startScene(Scene08_1.class);							
			}
		}
	}

}
