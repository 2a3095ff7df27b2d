/*
 * Runs the mansion exterior scene. On entry, checkPendingStory picks a story or message from the
 * day, the in-game time and the event flags in the GameManager singleton. Touches and item use
 * start further stories. onStoryFinished records their results, saves, and on entering moves on to
 * Scene01_1. Story 10305 opens a yes/no dialog whose buttons start 10307 or 10306, and both lead
 * to the same entry step.
 */
package jp.fentara.oneweekgame002.scene;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.R;

/**
 * シーン1
 * 洋館の外観
 */
public class Scene01_0 extends BaseSceneActivity {
	@Override
	public void onStoryFinished(int aStoryID)
	{
		super.onStoryFinished(aStoryID);

		GameManager gm = GameManager.getInstance();
		// Each case reacts to a story this scene started; any other ID passes through with only
		// super's handling.
		switch(aStoryID) {
		case 10302:
			// 初めて到着
			gm.day1Events.add(GameManager.Day1Event.comeMantion);
			gm.save();
			break;
		case 10305:
			// 鍵が開いてる
			showExitDialog();
			break;
		// 10307 has no break, so leaving for the forest and ignoring the exit run the same code:
		// add enterMantion, drop the Rope item, save and enter Scene01_1.
		case 10307:
			// 森に出て行く
		case 10306:
			// 出て行くの無視
			gm.day1Events.add(GameManager.Day1Event.enterMantion);
			gm.items.remove(GameManager.Item.Rope);
			gm.save();
			mapActivity.startScene(Scene01_1.class);
			break;
		}
	}

	@Override
	public boolean onSelectItem(int aItemID)
	{
		GameManager gm = GameManager.getInstance();
		if (gm.getDay()==1) {
			// On day 1, item ID 0 starts the unlocked-door story until enterMantion is recorded;
			// returning true skips super, while other items or days go to super.
			if (aItemID == 0 && (! gm.day1Events.contains(GameManager.Day1Event.enterMantion))) {
				// 縄＋鍵
				startStory(10305);	// 鍵が開いてる
				return true;	
			}
		}
		return super.onSelectItem(aItemID);
	}

	@Override
	public boolean checkPendingStory()
	{
		// When super already has a story pending, this returns false instead of starting one of
		// its own.
		if (super.checkPendingStory()) {
			return false;
		}

		// レロイが来たらストーリーが進行
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		int mini = gm.getClockMinutes();
		switch(day) {
		case 1:
			// Fires only after meeting Leroy and before the guest room is cleared; finishing 10302
			// adds comeMantion, so the arrival story plays once.
			if (!gm.day1Events.contains(GameManager.Day1Event.clearGuestroom) && gm.day1Events.contains(GameManager.Day1Event.meetLeroy) && (!gm.day1Events.contains(GameManager.Day1Event.comeMantion))) {
				// 初めて到着
				startStory(10302);
				return true;
			}
			break;
		case 3:
			// mini counts minutes since midnight, so 900 to 1019 is 15:00 to 16:59; e.g. 16:30 is
			// 990 and shows the message.
			if (900 <= mini && mini < 1020) {	// 15:00～17:00
				// 窓ふき
				startUserMessage(9, 301);
				return true;
			}
			break;
		case 4:
			if (1020 <= mini && mini < 1080) {	// 17:00～18:00
				// 完成予想図
				startUserMessage(6, 407);
				return true;
			}
			break;
		case 5:
			// The timetable check comes first, so while timeTable is held and the water plant is
			// not cleared, 50401 cannot start.
			if (gm.items.contains(GameManager.Item.timeTable) && (! gm.day5Events.contains(GameManager.Day5Event.clearWaterPlant))) {
				startStory(50801);	
				return true;
			} else if (gm.day5Events.contains(GameManager.Day5Event.meetMarcus) && gm.day5Events.contains(GameManager.Day5Event.meetWarrent)) {
				startStory(50401);	// 大富豪と一緒に到着
				return true;
			}
			break;
		case 6:
			if (600 <= mini && mini < 780) {	// 10:00～13:00
				startUserMessage(3, 602);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y)
	{
		super.onSceneTouchDown(event, x, y);
		// Converts the raw touch into scene layout units for the rectangles below; e.g. with scale
		// 2 a touch at (800, 1000) becomes (400, 500), inside the mansion area.
		x /= scale;
		y /= scale;

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// The mansion area is tested first; the two scaffold areas at the lower left and right
		// react only on day 1, between meeting Leroy and entering the mansion.
		if (244 < x && 250 < y && x < 565 && y < 910) {
			// 洋館をタップ
			if (day==1) {
				// Day 1 checks run from the latest progress to the earliest, so later flags win;
				// before meeting Leroy a tap does nothing.
				if (gm.day1Events.contains(GameManager.Day1Event.clearGuestroom)) {
					// 唯一の出口を開けた後
					mapActivity.startScene(Scene01_1.class);
				} else if (gm.day1Events.contains(GameManager.Day1Event.enterMantion)) {
					// 鍵を開けた後
					mapActivity.startScene(Scene01_1.class);
				} else if (gm.day1Events.contains(GameManager.Day1Event.meetLeroy)) {
					// レロイに会った後
					startStory(10303);
				}
			} else {
				mapActivity.startScene(Scene01_1.class);
			}

		} else if (((0 < x && 789 < y && x < 190 && y < 910) || (628 < x && 800 < y && x < 768 && y < 912)) && day==1) {
			// 足場をタップ
			if (gm.day1Events.contains(GameManager.Day1Event.clearGuestroom) == false && gm.day1Events.contains(GameManager.Day1Event.enterMantion) == false && gm.day1Events.contains(GameManager.Day1Event.meetLeroy)) {
				// 足場
				startStory(10304);
			}
		}
	}

	@Override
	public String getSceneName()
	{
		return "scene01_0_1";
	}

	@Override
	public int getSceneNumber()
	{
		return 1000;
	}

	/**
	 * 「アンジェラをつれて行きますか？」ダイアログを表示
	 */
	void showExitDialog() {
		// Built on getParent() as its context; because it is cancelable, dismissing it without
		// choosing starts neither story and leaves the flags unchanged.
		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		alert.setMessage("アンジェラをつれて行きますか？");

		// OKボタン
		alert.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startStory(10307);	// 森に出て行く
				dialog.dismiss();
			}
		});
			
		// キャンセルボタン
		alert.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startStory(10306);	// 大富豪に止められる
			}
		});
		alert.setCancelable(true);
		alert.create().show();
	}
}
