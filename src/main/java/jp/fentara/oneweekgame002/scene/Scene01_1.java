/*
 * Handles the entrance hall, the hub from which touches open the mansion's other rooms. On entry,
 * checkPendingStory toggles the back button and may switch to the last-memo background. It then
 * starts whichever story or room change matches the day's GameManager flags, and onStoryFinished
 * records the event and saves. getSceneName, canShowCandy, onCandyClicked and the switch tap share
 * one day-1 condition: library, tilt block and dining cleared, guest room not. Because of that,
 * the memo image, the hint candy and the switch appear together.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;

/**
 * シーン1-1
 * エントランス
 */
public class Scene01_1 extends BaseSceneActivity {

	@Override
	public void onStoryFinished(int aStoryID)
	{
		super.onStoryFinished(aStoryID);

		GameManager gm = GameManager.getInstance();
		// Most cases add the flag that checkPendingStory tests, so each entry story plays once;
		// 10308 also moves on to Scene01_2, and 10704 only shows picture 37.
		switch(aStoryID) {
		case 10308:
			// 最初に来てその後は無視
			gm.day1Events.add(GameManager.Day1Event.enterMantionFirst);
			gm.save();
			mapActivity.startScene(Scene01_2.class);
			break;
		case 10311:
			// ゲストルームに留まって出て行けない
			gm.day1Events.add(GameManager.Day1Event.cantExitFirst);
			gm.save();
			break;
		case 40301:
			// 屋敷に入る
			gm.day4Events.add(GameManager.Day4Event.enterYashiki);
			gm.save();
			break;
		case 50402:
			// 屋敷に入る
			gm.day5Events.add(GameManager.Day5Event.enterYashiki);
			gm.save();
			break;
		case 70316:
			// 屋敷に入る
			gm.day7Events.add(GameManager.Day7Event.enterMantion);
			gm.save();
			break;
		case 70317:
			gm.day7Events.add(GameManager.Day7Event.sawPicture);
			gm.save();
			break;
		case 10704:
			showPicture(37);
			break;
		}
	}
	
	@Override
	public void onCandyClicked() {
		GameManager gm = GameManager.getInstance();
		// Every path that keeps hintID at 0 returns early, so useCandyForHint only ever gets 1070
		// or 7070.
		int hintID = 0;
		int day = gm.getDay();

		switch(day) {
		case 1:
			// These four checks match canShowCandy, so a hint is given only while the final switch
			// puzzle is open.
			if (!gm.day1Events.contains(GameManager.Day1Event.clearLibrary)) {
				return;
			}
			if (!gm.day1Events.contains(GameManager.Day1Event.clearTiltBlock)) {
				return;
			}
			if (!gm.day1Events.contains(GameManager.Day1Event.clearDinning)) {
				return;
			}
			if (gm.day1Events.contains(GameManager.Day1Event.clearGuestroom)) {
				return;
			}
			hintID = 1070;
			break;
		case 7:
			if (! gm.day7Events.contains(GameManager.Day7Event.sawPicture)) {
				return;
			}
			hintID = 7070;
			break;
		default:
			return;
		}

		useCandyForHint(hintID);
	}

	@Override
	public boolean checkPendingStory()
	{
		if (super.checkPendingStory()) {
			return false;
		}

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		switch(day) {
		case 1:
			// keepBackHidden is also read by onKeyDown, which only sends BACK to Scene01_0 once
			// the guest room is cleared.
			if (gm.day1Events.contains(GameManager.Day1Event.clearGuestroom) == false) {
				keepBackHidden = true;
				hideBackButton();
			} else {
				keepBackHidden = false;
				showBackButton();
			}

			// 解除フラグを先にセット
			if (gm.day1Events.contains(GameManager.Day1Event.clearLibrary) && gm.day1Events.contains(GameManager.Day1Event.clearTiltBlock) && gm.day1Events.contains(GameManager.Day1Event.clearDinning)) {
				if (gm.day1Events.contains(GameManager.Day1Event.clearGuestroom)==false) {
					if (gm.day1Events.contains(GameManager.Day1Event.showLastMemo) == false) {
						changeScene("scene01_1_3", 0);
						gm.day1Events.add(GameManager.Day1Event.showLastMemo);
						gm.save();
					}
				}
			}

			// Branches are in priority order and at most one fires: stuck after the guest room,
			// first entry, then an automatic move into the library or dining room once it is
			// cleared but not yet entered.
			if (gm.day1Events.contains(GameManager.Day1Event.enterGuestroom) && gm.day1Events.contains(GameManager.Day1Event.cantExitFirst)==false) {
				// ゲストルームに留まって出て行けない
				startStory(10311);
				return true;
			} else if (gm.day1Events.contains(GameManager.Day1Event.enterMantionFirst)==false) {
				// 最初に来てその後は無視
				startStory(10308);
				return true;
			} else if (gm.day1Events.contains(GameManager.Day1Event.clearLibrary) && gm.day1Events.contains(GameManager.Day1Event.enterLibrary)==false) {
				// 本棚をクリア
				mapActivity.startScene(Scene01_3.class);
				return true;
			} else if (gm.day1Events.contains(GameManager.Day1Event.clearDinning) && gm.day1Events.contains(GameManager.Day1Event.enterDinning)==false) {
				mapActivity.startScene(Scene01_4.class);
				return true;
			}
			break;
		case 4:
			// The entry stories 40301, 50402 and 70316 are each guarded by the flag their
			// onStoryFinished case adds.
			if (gm.day4Events.contains(GameManager.Day4Event.meetMarcus)) {
				if (gm.day4Events.contains(GameManager.Day4Event.enterYashiki)==false) {
					// 屋敷に入る
					startStory(40301);
					return true;
				}
			}
			break;
		case 5:
			// As in Scene01_0, holding timeTable before the water plant is cleared takes
			// precedence over the day-5 entry story.
			if (gm.items.contains(GameManager.Item.timeTable) && (! gm.day5Events.contains(GameManager.Day5Event.clearWaterPlant))) {
				startStory(50802);	// お月見会までおあずけ
				return true;
			} else if (gm.day5Events.contains(GameManager.Day5Event.meetMarcus) && gm.day5Events.contains(GameManager.Day5Event.meetWarrent)) {
				if (gm.day5Events.contains(GameManager.Day5Event.enterYashiki)==false) {
					// 屋敷に入る
					startStory(50402);
					return true;
				}
			}
			break;
		case 7:
			if (gm.day7Events.contains(GameManager.Day7Event.comeMayor)) {
				if (gm.day7Events.contains(GameManager.Day7Event.enterMantion)==false) {
					// 屋敷に入る
					startStory(70316);
					return true;
				}
			}
			break;

		}
		return false;
	}

	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y)
	{
		super.onSceneTouchDown(event, x, y);
		// Touch positions become layout units; rectangles are tested top to bottom and the first
		// match wins.
		x /= scale;
		y /= scale;

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();

		if (226 < x && 60 < y && x < 336 && y < 315) {
			// 中央の扉
			mapActivity.startScene(Scene01_5.class);

		} else if (603 < x && 60 < y && x < 711 && y < 315) {
			// 階段
			mapActivity.startScene(Scene01_6.class);

		} else if (150 < x && 420 < y && x < 260 && y < 675) {
			// On day 1 the dining door leads to Scene01_12 until clearDinning is set; the library
			// door below does the same with Scene01_11 and clearLibrary.
			if (day == 1 && gm.day1Events.contains(GameManager.Day1Event.clearDinning) == false) {
				mapActivity.startScene(Scene01_12.class);	// レロイ初登場
				return;
			}
			mapActivity.startScene(Scene01_4.class);	// 食堂	(day1はレロイイベントが終了したら入場可能)

		} else if (282 < x && 420 < y && x < 394 && y < 675) {
			mapActivity.startScene(Scene01_2.class);

		} else if (600 < x && 420 < y && x < 715 && y < 675) {
			if (day == 1 && gm.day1Events.contains(GameManager.Day1Event.clearLibrary) == false) {
				mapActivity.startScene(Scene01_11.class);	// レロイ初登場
				return;
			}
			mapActivity.startScene(Scene01_3.class);	// 図書室	(day1はレロイイベントが終了したら入場可能)

		} else if (413 < x && 20 < y && x < 541 && y < 315) {
			// 仏壇部屋
			mapActivity.startScene(Scene01_10.class);

		} else if (day==1 && gm.day1Events.contains(GameManager.Day1Event.clearLibrary)==false) {
			// 未入場で仕組み模型
			if (10 < x && 620 < y && x < 90 && y < 680) {
				// These three small areas show pictures 28 to 30 only on day 1 before the library
				// clear, while getSceneName shows the scene01_1_1 background with the models.
				showPicture(28);
			} else if (466 < x && 607 < y && x < 543 && y < 662) {
				showPicture(29);
			} else if (66 < x && 232 < y && x < 145 && y < 289) {
				showPicture(30);
			}

		} else if (day==1 && gm.day1Events.contains(GameManager.Day1Event.clearLibrary) && gm.day1Events.contains(GameManager.Day1Event.clearTiltBlock) && gm.day1Events.contains(GameManager.Day1Event.clearDinning)
			&& gm.day1Events.contains(GameManager.Day1Event.clearGuestroom)==false && (422 < x && 390 < y && x < 540 && y < 534)) {
			// スイッチ
			startStory(10704);	// 最後の手紙
		} else if (day==7 && 509 < x && 447 < y && x < 610 && y < 660) {
			// デザイン模型
			if (gm.day7Events.contains(GameManager.Day7Event.enterMantion)) {
				if (gm.day7Events.contains(GameManager.Day7Event.sawPicture) == false) {
					// Nothing happens before enterMantion; the first tap plays 70317, whose finish
					// adds sawPicture, and later taps play 70318.
					startStory(70317);
				} else {
					startStory(70318);
				}
				
			}
		} else if (day==7 && 422 < x && 549 < y && x < 529 && y < 660) {
			gm.day7Events.contains(GameManager.Day7Event.enterMantion);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the back button shown, BACK goes to the exterior and returns false; while
			// hidden, the key goes to super.
			if (keepBackHidden==false) {
				mapActivity.startScene(Scene01_0.class);
				return false;	// BACKは無効
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getSceneName()
	{
		GameManager gm = GameManager.getInstance();

		int day = gm.getDay();
		if (day==1) {
			// Day 1 before the library clear shows the models, and the open switch puzzle shows
			// the last memo. Day 7 after comeMayor uses scene01_1_2, and anything else gets
			// scene01_1_0.
			if (gm.day1Events.contains(GameManager.Day1Event.clearLibrary)==false) {
				return "scene01_1_1";		// 未入場（仕組み模型表示あり）
			} else if (gm.day1Events.contains(GameManager.Day1Event.clearLibrary) && gm.day1Events.contains(GameManager.Day1Event.clearTiltBlock) && gm.day1Events.contains(GameManager.Day1Event.clearDinning) && (gm.day1Events.contains(GameManager.Day1Event.clearGuestroom)==false)) {
				return "scene01_1_3";		// 最後の手紙表示
			} else {
				return "scene01_1_0";		// 通常
			}
		} else if (day==7 && gm.day7Events.contains(GameManager.Day7Event.comeMayor)) {
			return "scene01_1_2";
		} else {
			return "scene01_1_0";		// 通常
		}
	}

	@Override
	public int getSceneNumber()
	{
		return 1001;
	}

	@Override
	public boolean canShowCandy()
	{
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		if (day==1) {
			// Same condition as onCandyClicked, so the candy is shown exactly when clicking it
			// yields a hint.
			if (gm.day1Events.contains(GameManager.Day1Event.clearLibrary) && gm.day1Events.contains(GameManager.Day1Event.clearTiltBlock) && gm.day1Events.contains(GameManager.Day1Event.clearDinning) && (gm.day1Events.contains(GameManager.Day1Event.clearGuestroom)==false)) {
				return true;
			}
		} else if (day==7 && gm.day7Events.contains(GameManager.Day7Event.sawPicture)) {
			return true;
		}
		return false;
	}
}
