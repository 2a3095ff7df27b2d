/*
 * Runs scene 7000, whose image follows a timetable. getSlotForTime maps the clock to slot 0 to 3
 * through slotTable, and getCurrentSlotScene turns a changed slot into one of four scene images. A
 * 10-second timer, started from checkPendingStory or tryStartRemember, redraws the scene when the
 * slot changes. On day 5 the same slot decides whether a touch plays story 50603 or 50604. Flags
 * start day 1 to 6 stories and messages, story ends open the attache case and light box puzzles,
 * and tweet 1080 ends the day-1 station puzzle.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

import jp.fentara.oneweekgame002.QuizClearActivity;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.AttacheCaseActivity;
import jp.fentara.oneweekgame002.puzzle.LightBoxActivity;

public class Scene07_0 extends BaseSceneActivity {

	@Override public String getSceneName() { 
		// getCurrentSlotScene also updates lastSlot and returns null when the slot is unchanged.
		// Since lastSlot starts at 0, a first call in slot 0 falls back to scene07_0_0.
		String newScene = getCurrentSlotScene();
		return (newScene == null) ? "scene07_0_0" : newScene;
	}
	@Override public int getSceneNumber() { return 7000; }

	// slotTable[時 - 8][スロット] 各スロットの開始分 (0は未使用)
	static final int[][] slotTable = {
		{ 5, 8,12,20,45,55, 0, 0 }, // 8:
		{ 2, 5,14,30,42,50, 0, 0 }, // 9:
		{ 5,11,16,25,55, 0, 0, 0 },	// 10:
		{ 7, 9,18,20,40,50, 0, 0 }, // 11:
		{ 2, 6,12,35,45,55, 0, 0 }, // 12:
		{ 4,10,16,40,50, 0, 0, 0 }, // 13:
		{ 3,11,14,35,40,55, 0, 0 },	// 14:
		{ 1, 5, 8,10,34,45, 0, 0 }, // 15:
		{ 2,10,18,20,47,50, 0, 0 }, // 16:
		{ 5, 9,18,35,41,55, 0, 0 }, // 17:
		{ 5,10,17,28,40, 0, 0, 0 },	// 18:
		{ 4,10,16,30,43,50, 0, 0 }, // 19:
		{ 5,11,18,25,40,52, 0, 0 }, // 20:
		{ 1, 5, 8,13,20,45,54, 0 }, // 21:
		{ 2,10,14,20,38,40,55, 0 }	// 22:
	};

	@Override public boolean canShowCandy() {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		if (day == 1) {
			if (gm.day1Events.contains(GameManager.Day1Event.enterStation) && !gm.day1Events.contains(GameManager.Day1Event.clearStation)) {
				return true;	
			}
		} else if (day == 3) {
			if (gm.day3Events.contains(GameManager.Day3Event.clearMemo) && !gm.day3Events.contains(GameManager.Day3Event.clearAttacheCase)) {
				return true;
			}
		}
		return false;
	}

	@Override public void onCandyClicked() {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		if (day == 1) {
			if (gm.day1Events.contains(GameManager.Day1Event.enterStation) && !gm.day1Events.contains(GameManager.Day1Event.clearStation)) {
				useCandyForHint(1010);
				return;
			}
		} else if (day == 3) {
			if (gm.day3Events.contains(GameManager.Day3Event.clearMemo) && !gm.day3Events.contains(GameManager.Day3Event.clearAttacheCase)) {
				useCandyForHint(3020);
				return;
			}
			
		}
	}

	/**
	 * Set by startTimer, and cancelled and cleared in onDestroy. A non-null value stops startTimer
	 * from scheduling a second task.
	 */
	Timer timer = null;
	Handler handler = new Handler();

	/**
	 * The slot last returned by getCurrentSlotScene. Because it starts at 0, nothing is redrawn
	 * until the slot first differs from 0.
	 */
	int lastSlot = 0;
	
	// 10秒おきにタイマーチェック
	void startTimer() {
		// Timer(true) runs on a daemon thread, first at once and then every 10000 ms. Each tick
		// posts to handler, so changeScene runs on the handler's thread instead of the timer
		// thread, and only when the slot has changed.
		if (timer == null) {
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override public void run() {
					handler.post(new Runnable() {
						@Override public void run() {						
							String newScene = getCurrentSlotScene();
							if (newScene != null) {
								changeScene(newScene, 5.0f);
							}
						}
					});
				}}, 0, 10000);
		}		
	}
	
	String getCurrentSlotScene() {

		GameManager gm = GameManager.getInstance();
		int slot = getSlotForTime(gm.getClockMinutes());
		if (slot == lastSlot) {
			// 変わってない
			return null;
		}
		lastSlot = slot;
		if (slot == 0) return "scene07_0_0";
		if (slot == 1) return "scene07_0_1";
		if (slot == 2) return "scene07_0_2";
		if (slot == 3) return "scene07_0_3";
		return null;
	}

	int getSlotForTime(int minutes) {
		int hour = minutes / 60;
		int min = minutes % 60;

		// Hours before 8 or after 22 give slot 0; 24 * 60 gives hour 24, for example. This also
		// keeps hour - 8 inside the 15 table rows.
		if (hour < 8 || hour > 22) return 0;
		for (int i = 0; i < 8; i++) {
			if (slotTable[hour - 8][i] == 0) continue;
			// Each nonzero entry opens a three-minute window from start to start + 2, and the
			// first match in row order wins. At 9:14, row {2,5,14,...} misses 2 and 5 and hits 14
			// at index 2, giving slot 1. At 8:45 the entry 45 divides by 5, giving slot 2. At 8:08
			// the entry 8 gives slot 3. At 15:10 both 8 and 10 cover the minute, and 8 at index 2
			// wins with slot 1.
			if (slotTable[hour - 8][i] <= min && min <= slotTable[hour - 8][i] + 2) {
				// スロット特定
				if (i == 2) {
					return 1;
				} else {
					if (slotTable[hour - 8][i] % 5 == 0) {
						return 2;
					} else {
						return 3;
					}
				}
			}
		}
		return 0;
	}
	
	// 未実行のストーリーがあれば開始し、開始したらTrue
	@Override public boolean checkPendingStory() {
		// タイマー起動
		startTimer();

		if (super.checkPendingStory()) return false;

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		int clock = gm.getClockMinutes();
		
		switch (day) {
		case 1:
			if (gm.day1Events.contains(GameManager.Day1Event.enterStation) && !gm.day1Events.contains(GameManager.Day1Event.clearStation)) {
				startRememberAnim();
				return true;
			}
			
			if (gm.day1Events.contains(GameManager.Day1Event.meetMarcus) && clock >= 11 * 60) {
				// Story 11001 plays after 11:00 once Marcus and Leroy are met, before the station
				// is entered and while neither cookie nor Rope is held. Otherwise the message
				// depends on the clock: one before noon, another from 21:00 to 23:00.
				if (gm.day1Events.contains(GameManager.Day1Event.meetLeroy) && !gm.day1Events.contains(GameManager.Day1Event.enterStation) && !gm.items.contains(GameManager.Item.cookie) && !gm.items.contains(GameManager.Item.Rope)) {
					startStory(11001);
					return true;
				}

				if (clock < 12 * 60) {
					startUserMessage(3, 102);
					return true;
				}
			
				if (clock >= 21 * 60 && clock < 23 * 60) {
					startUserMessage(8, 103);
					return true;
				}
				
			}

			break;
		case 2:
			if (gm.day2Events.contains(GameManager.Day2Event.listenRadio) && !gm.day2Events.contains(GameManager.Day2Event.clearLightbox)) {
				startStory(20401);
				return true;
			}
			if (gm.day2Events.contains(GameManager.Day2Event.clearLightbox) && !gm.day2Events.contains(GameManager.Day2Event.clearLightboxMes)) {
				startStory(20403);
				return true;

			}
			break;
		case 3:
			if (gm.day3Events.contains(GameManager.Day3Event.clearMemo) && !gm.day3Events.contains(GameManager.Day3Event.clearAttacheCase)) {
				startStory(30501);
				return true;
			}
			break;
		case 4:
			if (clock >= 15 * 60 && clock < 16 * 60) {
				startUserMessage(6, 405);
				return true;
			}
			break;
		case 5:
			// While the time table is held and the plant is not cleared, story 50601 takes
			// priority over the 15:00 to 16:00 story 50605.
			if (gm.items.contains(GameManager.Item.timeTable) && !gm.day5Events.contains(GameManager.Day5Event.clearWaterPlant)) {
				startStory(50601);	
				return true;
			}
			
			if (clock >= 15 * 60 && clock < 16 * 60) {
				startStory(50605);	
				return true;
			}
			
			break;
		case 6:
			if (clock >= 10 * 60 && clock < 13 * 60) {
				startUserMessage(6, 602);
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
		switch (storyId) {
		// Sets up the remember animation and picture 31. checkPendingStory and the day-1 touch
		// keep these showing until tweet 1080 starts story 11002.
		case 11001:
			gm.day1Events.add(GameManager.Day1Event.enterStation);
			gm.save();
			
			startRememberAnim();	
			showPicture(31);
			break;
		case 30502:
			Intent intent = new Intent(this, AttacheCaseActivity.class);
			startActivity(intent);
			break;
		case 11002:
			gm.day1Events.add(GameManager.Day1Event.clearStation);
			gm.save();
			break;

		case 20403:
			gm.day2Events.add(GameManager.Day2Event.clearLightboxMes);
			gm.save();
			break;
		case 20402:
			// intent is declared in case 30502. All cases of a switch share one scope, so this
			// case assigns it without declaring it.
			intent = new Intent(this, LightBoxActivity.class);
			startActivity(intent);
			break;
		}
	}

	// タッチ時処理 (x,yは補正前の座標)
	@Override public void onSceneTouchDown(MotionEvent event, int x, int y) {
		super.onSceneTouchDown(event, x, y);
		
		int ix = (int)(x / scale);
		int iy = (int)(y / scale);
		
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		int clock = gm.getClockMinutes();
		switch (day) {
		case 1:
			// During the station puzzle on day 1, a touch anywhere only shows picture 31.
			if (gm.day1Events.contains(GameManager.Day1Event.enterStation) && !gm.day1Events.contains(GameManager.Day1Event.clearStation)) {				
				showPicture(31);
				return;
			}
			
			break;
		case 2:
			// A touch inside this small rectangle plays story 20402, whose end opens the light box
			// puzzle.
			if(ix > 39 && iy > 589 && ix < 91 && iy < 665) {
				if (gm.day2Events.contains(GameManager.Day2Event.listenRadio) && !gm.day2Events.contains(GameManager.Day2Event.clearLightbox)) {
					startStory(20402);					
					return;
				}
			}
			break;
		case 3:
			// Order matters. The first touch after lookMemo clears the memo. After that, story
			// 30502 plays while the case is not held. Otherwise the touch shows picture 20
			// until clearAttacheCase.
			if(ix > 0 && iy > 416 && ix < 83 && iy < 589) {
				if (gm.day3Events.contains(GameManager.Day3Event.lookMemo) && !gm.day3Events.contains(GameManager.Day3Event.clearMemo)) {
					gm.day3Events.add(GameManager.Day3Event.clearMemo);
					gm.save();
					showQuizClear();
					return;
				}
				if (gm.day3Events.contains(GameManager.Day3Event.clearMemo) && !gm.day3Events.contains(GameManager.Day3Event.clearAttacheCase)) {
					if (!gm.items.contains(GameManager.Item.attacheCase)) {
						startStory(30502);					
						return;
					}
				}
				if (!gm.day3Events.contains(GameManager.Day3Event.clearAttacheCase)) {
					showPicture(20);
					return;
				}
			}
			break;
		case 5:
			if(ix > 187 && iy > 298 && ix < 748 && iy < 787) {
				if (gm.items.contains(GameManager.Item.timeTable) && !gm.day5Events.contains(GameManager.Day5Event.clearWaterPlant)) {
					// A touch in slot 1 plays story 50603 and slot 2 plays 50604; slots 3 and 0 do
					// nothing.
					int slot = getSlotForTime(clock); 
					if (slot == 1) {
						startStory(50603);					
						return;
					} else if (slot == 2) {
						startStory(50604);					
						return;
					}						
				}

			}
			break;
		}

	}

	@Override public boolean tryStartRemember(int tweetId) {
		// Also started here; startTimer does nothing once the timer exists.
		startTimer();
		
		if (super.tryStartRemember(tweetId)) return true;
		GameManager gm = GameManager.getInstance();
		// Tweet 1080 ends the station puzzle only on day 1 while it is open.
		if (gm.getDay() == 1 && tweetId == 1080) {
			if (gm.day1Events.contains(GameManager.Day1Event.enterStation) && !gm.day1Events.contains(GameManager.Day1Event.clearStation)) {
				clearRememberAnim();
				// 画像を強制クリア
				clearPicture();
				// The end of story 11002 sets clearStation, which ends the candy, touch and
				// pending-story states tied to the station puzzle.
				startStory(11002);
				return true;
			}
			
		}
		return false;
	}
	
	@Override public void onDestroy() {
		// Cancels the repeating task so it stops posting scene changes for this activity.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	// 成績表示画面を表示
	void showQuizClear() {
		GameManager gm = GameManager.getInstance();
		gm.playSe(this, 4);

		startActivity(new Intent(this, QuizClearActivity.class));
	}

}
