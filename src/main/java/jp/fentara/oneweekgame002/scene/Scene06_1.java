/*
 * Runs scene 6001, the day-5 water plant scene. checkPendingStory plays story 50904 on first
 * entry. While the plant is entered and the siren message is still pending, it switches to the
 * alternate background. Once circuitSiren is set, it plays story 50905. Story ends save flags,
 * start the circuit block puzzle when circuitBlock5 is held, and finish the day. playSceneBgm and
 * changeBackground keep BGM 2 playing in the middle state, and the back key returns to Scene06_0.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.KeyEvent;
import android.widget.Toast;

import jp.fentara.oneweekgame002.GameManager;

public class Scene06_1 extends BaseSceneActivity {

	@Override public String getSceneName() { return "scene06_1_0"; }
	@Override public int getSceneNumber() { return 6001; }

	// 未実行のストーリーがあれば開始し、開始したらTrue
	@Override public boolean checkPendingStory() {
		if (super.checkPendingStory()) return false;

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		
		if (day == 5) {
			// 5日目限定
			if (gm.day5Events.contains(GameManager.Day5Event.circuitSiren) && !gm.day5Events.contains(GameManager.Day5Event.circuitSirenMes)) {
				startStory(50905);
				return true;
			} else {
				// When enterWaterPlant and circuitSirenMes are both set, nothing here matches and
				// the method returns false.
				if (gm.day5Events.contains(GameManager.Day5Event.enterWaterPlant)) {
					if (!gm.day5Events.contains(GameManager.Day5Event.circuitSirenMes)) {
						// 背景を切り替える
						changeBackground(1);
						return true;
					}
				} else {
					startStory(50904);
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Kind 0 restores the normal image and calls the base playSceneBgm directly, bypassing this
	 * class's override. Any other kind shows scene06_1_1 with BGM 2.
	 */
	@Override public void changeBackground(int kind) {
		GameManager gm = GameManager.getInstance();
		if (kind == 0) {
			changeScene("scene06_1_0", 3.0f);
			super.playSceneBgm();
		} else {
			changeScene("scene06_1_1", 3.0f);
			gm.playBgm(this, 2, false);
		}
	}

	

	// アイテムストーリー終了
	@Override public void onStoryFinished(int storyId) {
		super.onStoryFinished(storyId);
		
		GameManager gm = GameManager.getInstance();
		switch (storyId) {
		case 50904:
			gm.day5Events.add(GameManager.Day5Event.enterWaterPlant);
			gm.save();
			// 基板があれば着脱謎開始
			if (gm.items.contains(GameManager.Item.circuitBlock5)) {
				startCircuitBlock();
			}
			break;
			
		case 50905:
			gm.day5Events.add(GameManager.Day5Event.circuitSirenMes);
			// クリア
			gm.day5Events.add(GameManager.Day5Event.clear);
			// 青写真と時刻表削除
			gm.items.remove(GameManager.Item.bluePrint);
			gm.items.remove(GameManager.Item.timeTable);
			gm.save();
			// Runs after the save, so the clear flags and item removals are stored first.
			startDayClear();
			break;
		}
	}

	
	@Override public boolean onSelectItem(int id) {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		if (day == 5) {
			// Item 11 is handled here only on day 5 before circuitSiren. Returning true keeps the
			// base handler from seeing it, even when only the toast shows.
			if (id == 11 && !gm.day5Events.contains(GameManager.Day5Event.circuitSiren)) {
				// 基板5所持済→着脱開始
				if (gm.items.contains(GameManager.Item.circuitBlock5)) {
					startCircuitBlock();
				} else {
					Toast.makeText(this, "回路ブロックが足りないようだ", Toast.LENGTH_LONG).show();
				}
				return true;
			}
			
		}
		return super.onSelectItem(id);
	}

	
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !sceneFading) {
			// アニメーション中でなければ戻る
			mapActivity.startScene(Scene06_0.class);
			// Returns false after starting Scene06_0, so the back key never reaches the base
			// onKeyDown. While sceneFading is set, the key goes to the base.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Eventでのキャンディモード開始時、必要ならサブクラスで動作を変える
	@Override public void playSceneBgm() {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// In the water-plant state, the BGM 2 set by changeBackground(1) keeps playing instead of
		// the normal scene BGM.
		if (day == 5 && gm.day5Events.contains(GameManager.Day5Event.enterWaterPlant) && !gm.day5Events.contains(GameManager.Day5Event.circuitSirenMes)) {
			gm.playBgm(this, 2, false);
		} else {
			// 通常
			super.playSceneBgm();
		}
	}

}
