/*
 * Runs scene 6000. On each entry, checkPendingStory uses the GameManager day, clock and event
 * flags to start at most one story or user message. onStoryFinished then saves flags, opens
 * puzzles or moves to Scene06_1. On day 2, the state with listenRadio but not clearCylinder links
 * several steps: remember tweet 2045 starts story 20302, and that story's end opens
 * CylinderPuzzleActivity. The candy hint and one touch rectangle also depend on these flags.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.ButtonPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.CylinderPuzzleActivity;

public class Scene06_0 extends BaseSceneActivity {

	@Override public String getSceneName() { return "scene06_0"; }
	@Override public int getSceneNumber() { return 6000; }

	/**
	 * The candy shows only in the day-2 state where story 20301 would play. onCandyClicked repeats
	 * the same test, so a click outside that state does nothing.
	 */
	@Override public boolean canShowCandy() {
		GameManager gm = GameManager.getInstance();
		// 2日目：ラジオを聞いたあと、コイル未クリアならヒントあり
		if (gm.getDay() == 2) {
			if (gm.day2Events.contains(GameManager.Day2Event.listenRadio) && !gm.day2Events.contains(GameManager.Day2Event.clearCylinder)) {
				return true;
			}
		}
		return false;
	}

	@Override public void onCandyClicked() {
		GameManager gm = GameManager.getInstance();
		// 2日目：ラジオを聞いたあと、コイル未クリアならヒントを出す
		if (gm.getDay() == 2) {
			if (gm.day2Events.contains(GameManager.Day2Event.listenRadio) && !gm.day2Events.contains(GameManager.Day2Event.clearCylinder)) {
				useCandyForHint(2080);
				return;
			}
		}
	}

	// 未実行のストーリーがあれば開始し、開始したらTrue
	@Override public boolean checkPendingStory() {
		// When the base check returns true, this method returns false and checks none of the
		// entries below.
		if (super.checkPendingStory()) return false;

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// The clock is in minutes since midnight, so 7 * 60 to 12 * 60 means 7:00 up to but not
		// including 12:00. The first matching branch of a day wins and returns true.
		int clock = gm.getClockMinutes();
		
		switch (day) {
		case 1:
			if (clock >= 7 * 60 && clock < 12 * 60) {
				startUserMessage(8, 101);
				return true;
			}
			if (clock >= 12 * 60 && clock < 21 * 60) {
				startUserMessage(8, 102);
				return true;
			}
			break;
		case 2:
			// This matches the next check exactly, so the remember animation is running when story
			// 20301 starts. Tweet 2045 in tryStartRemember depends on that state.
			if (gm.day2Events.contains(GameManager.Day2Event.listenRadio) && !gm.day2Events.contains(GameManager.Day2Event.clearCylinder)) {
				startRememberAnim();
			}
			if (gm.day2Events.contains(GameManager.Day2Event.listenRadio) && !gm.day2Events.contains(GameManager.Day2Event.clearCylinder)) {
				// ラジオを聞いたあと、コイル未クリアならストーリー再生
				startStory(20301);					
				return true;
			}
			// This replays on every visit until story 20303 ends and onStoryFinished saves
			// clearCylinderMes.
			if (gm.day2Events.contains(GameManager.Day2Event.clearCylinder) && !gm.day2Events.contains(GameManager.Day2Event.clearCylinderMes)) {
				// コイルを調べたあとに初めてここに来るならストーリー再生
				startStory(20303);
				return true;
			}
			if (clock >= 12 * 60 && clock < 19 * 60) {
				startUserMessage(8, 201);
				return true;
			}
			if (clock >= 19 * 60 && clock < 22 * 60) {
				startUserMessage(8, 202);
				return true;
			}
			break;
		case 3:
			// From 8:00 to midnight, message 301 plays only while circuitBlock4 is not held and
			// circuitVoiceChanger is not set. Once either holds, message 302 plays instead.
			if (clock >= 8 * 60 && clock < 24 * 60) {				
				if (!gm.items.contains(GameManager.Item.circuitBlock4) && !gm.day3Events.contains(GameManager.Day3Event.circuitVoiceChanger)) {
					startUserMessage(8, 301);
				} else {
					startUserMessage(8, 302);
				}
				return true;
			}
			break;
		case 4:
			if (clock >= 7 * 60 && clock < 14 * 60) {
				startUserMessage(8, 401);
				return true;
			}
			if (clock >= 14 * 60 && clock < 18 * 60) {
				startUserMessage(8, 402);
				return true;
			}
			if (clock >= 18 * 60 && clock < 19 * 60) {
				startUserMessage(6, 408);
				return true;
			}
			if (clock >= 19 * 60 && clock < 21 * 60) {
				startUserMessage(8, 403);
				return true;
			}
			break;
		case 5:
			// Story 50901 repeats on each visit while the time table is held and neither
			// clearWaterPlant nor angelaGoHome is set. It is checked before the 50903 and 50201
			// entries.
			if (gm.items.contains(GameManager.Item.timeTable) && !gm.day5Events.contains(GameManager.Day5Event.clearWaterPlant) && !gm.day5Events.contains(GameManager.Day5Event.angelaGoHome)) {
				startStory(50901);					
				return true;
			}
			if (gm.day5Events.contains(GameManager.Day5Event.clearWaterPlant) && !gm.day5Events.contains(GameManager.Day5Event.clearWaterPlantMes)) {
				// ストーリー実行
				startStory(50903);
				return true;
			}
			// Finishing story 50201 here adds comeJyosui, not meetWarrent. This entry therefore
			// keeps matching on later visits until story 50301 in Scene08_0 sets meetWarrent.
			if (gm.day5Events.contains(GameManager.Day5Event.meetMarcus) && !gm.day5Events.contains(GameManager.Day5Event.meetWarrent)) {
				// ストーリー実行
				startStory(50201);					
				return true;
			}
			break;
		case 6:
			if (clock >= 8 * 60 && clock < 10 * 60) {
				startUserMessage(8, 601);
				return true;
			}
			if (clock >= 13 * 60 && clock < 24 * 60) {
				startUserMessage(8, 603);
				return true;
			}
			break;
		case 7:
			if (clock >= 8 * 60 && clock < 16 * 60) {
				startUserMessage(8, 701);
				return true;
			}
			if (clock >= 16 * 60 && clock < 24 * 60) {
				startUserMessage(8, 702);
				return true;
			}
			break;
		}
		
		return false;
	}

	@Override public void onStoryFinished(int storyId) {
		super.onStoryFinished(storyId);
		
		GameManager gm = GameManager.getInstance();
		switch (storyId) {
		case 20303:
			// コイル調べた旨のメッセージが終わったらフラグを立てる
			gm.day2Events.add(GameManager.Day2Event.clearCylinderMes);
			gm.save();
			break;
		// Story 20302 is reached through tweet 2045 in tryStartRemember.
		case 20302:
			// 2.6謎 コイル巻く
			startActivity(new Intent(this, CylinderPuzzleActivity.class));
			break;
		case 50201:
			gm.day5Events.add(GameManager.Day5Event.comeJyosui);
			gm.save();
			break;
		// clearWaterPlantMes is saved before leaving, so the 50903 entry in checkPendingStory does
		// not match again.
		case 50903:
			gm.day5Events.add(GameManager.Day5Event.clearWaterPlantMes);
			gm.save();
			mapActivity.startScene(Scene06_1.class);
			break;
		}	
	}

	@Override public boolean tryStartRemember(int tweetId) {
		if (super.tryStartRemember(tweetId)) return true;
		GameManager gm = GameManager.getInstance();
		// The base class gets the tweet first. Tweet 2045 counts only on day 2, between hearing the
		// radio and clearing the cylinder.
		if (gm.getDay() == 2 && tweetId == 2045) {
			if (gm.day2Events.contains(GameManager.Day2Event.listenRadio) && !gm.day2Events.contains(GameManager.Day2Event.clearCylinder)) {
				// 2.6謎 コイルを調べる
				clearRememberAnim();
				startStory(20302);
				return true;
			}
		}
		return false;
	}

	// タッチ時処理 (x,yは補正前の座標)
	@Override public void onSceneTouchDown(MotionEvent event, int x, int y) {
		super.onSceneTouchDown(event, x, y);

		// Dividing by scale turns the raw touch into image coordinates; the rectangle below uses
		// those units.
		int ix = (int)(x / scale);
		int iy = (int)(y / scale);
		
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		
		// Inside the rectangle, day 5 before clearWaterPlant opens the button puzzle. Day 5 after
		// it, and any day above 5, moves to Scene06_1. Days below 5 do nothing, because the
		// else-if only sees days other than 5. For example, day 4 sets avail to false, while day 6
		// leaves it true.
		if (ix > 272 && iy > 441 && ix < 466 && iy < 780) {
			boolean avail = true;
			if (day == 5) {
				if (!gm.day5Events.contains(GameManager.Day5Event.clearWaterPlant)) {
					startActivity(new Intent(this, ButtonPuzzleActivity.class));
					avail = false;
				}
			} else if (day <= 5) {
				avail = false;
			}
			if (avail) {
				mapActivity.startScene(Scene06_1.class);							
			}
		}

	}
}
