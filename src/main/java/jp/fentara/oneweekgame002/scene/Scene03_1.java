/*
 * Serves a scene used on days 2, 3 and 6, with day-specific stories picked by checkPendingStory.
 * On day 2, 21003 plays until the board is cleared; if the board, three circuit blocks and manual
 * are all held, it chains to 21004 and the circuit-block puzzle. After clearBoard, 21006 records
 * the day clear. Day 3 plays 30401 while the meeting is active and offers a memo in a small tap
 * region. Day 6 plays 60602, which consumes angelaBag.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Day3Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Item;

public class Scene03_1 extends BaseSceneActivity
{
	@Override
	public void onStoryFinished(int id)
	{
		super.onStoryFinished(id);
		GameManager gm = GameManager.getInstance();
		switch (id)
		{
			case 21003:
				// All five items must be held and circuitBoardMes unrecorded. Otherwise 21003 ends
				// without starting the puzzle.
				if (gm.items.contains(Item.circuitBoard) &&
						gm.items.contains(Item.circuitBlock1) &&
						gm.items.contains(Item.circuitBlock2) &&
						gm.items.contains(Item.circuitBlock3) &&
						gm.items.contains(Item.manual) &&
						!gm.day2Events.contains(Day2Event.circuitBoardMes))
					startStory(21004);
				break;

			case 21004:
				gm.day2Events.add(Day2Event.circuitBoardMes);
				startCircuitBlock();
				break;

			case 21006:
				// Both flags are saved before startDayClear runs, so the stored state already
				// marks day 2 finished.
				gm.day2Events.add(Day2Event.clearBoardMes);
				gm.day2Events.add(Day2Event.clear);
				gm.save();

				startDayClear();
				break;

			case 30402:
				gm.day3Events.add(Day3Event.lookMemo);
				gm.save();
				break;

			case 60602:
				gm.items.remove(Item.angelaBag);
				gm.day6Events.add(Day6Event.angelaMemo);
				gm.save();
				break;
		}
	}

	@Override
	public void onCandyClicked()
	{
		GameManager gm = GameManager.getInstance();
		if (gm.getDay() == 3
				&& gm.day3Events.contains(Day3Event.lookMemo)
				&& !gm.day3Events.contains(Day3Event.clearMemo))
			useCandyForHint(3010);
	}

	@Override
	public boolean onSelectItem(int itemID)
	{
		GameManager gm = GameManager.getInstance();
		// Item 11 on day 2 before clearBoard is always reported as handled. With a block missing,
		// only the toast appears and the puzzle does not start.
		if (gm.getDay() == 2
				&& itemID == 11
				&& !gm.day2Events.contains(Day2Event.clearBoard))
		{
			if (gm.items.contains(Item.circuitBlock1) &&
					gm.items.contains(Item.circuitBlock2) &&
					gm.items.contains(Item.circuitBlock3))
				startCircuitBlock();
			else
				Toast.makeText(this, "回路ブロックが足りないようだ",
						Toast.LENGTH_LONG).show();

			return true;
		}
		else
			return super.onSelectItem(itemID);
	}

	@Override
	public boolean checkPendingStory()
	{
		if (super.checkPendingStory())
			return false;

		GameManager gm = GameManager.getInstance();

		int id;
		switch (gm.getDay())
		{
			case 2:
				// Until clearBoard, every check replays 21003. Afterwards 21006 starts once if
				// clearBoardMes is missing, yet the method returns false in both cases.
				if (!gm.day2Events.contains(Day2Event.clearBoard))
				{
					id = 21003;
				}
				else
				{
					if (gm.day2Events.contains(Day2Event.clearBoard) &&
							!gm.day2Events.contains(Day2Event.clearBoardMes))
						startStory(21006);

					return false;
				}
				break;

			case 3:
				// Day 3 plays 30401 on each check while meeting is set and clearMemo is not.
				if (!gm.day3Events.contains(Day3Event.meeting) || gm.day3Events.contains(Day3Event.clearMemo))
					return false;
				else
					id = 30401;
				break;

			case 6:
				// Day 6 plays 60602 only between angelaCipher and angelaMemo; its end records
				// angelaMemo, ending the repeat.
				if (!gm.day6Events.contains(Day6Event.angelaCipher)
					|| gm.day6Events.contains(Day6Event.angelaMemo))
					return false;

				id = 60602;
				break;

			default:
				return false;
		}

		startStory(id);
		return true;
	}

	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y)
	{
		super.onSceneTouchDown(event, x, y);
		int xx = (int) (x / scale);
		int yy = (int) (y / scale);

		// On day 3 the memo region covers x 585 to 698 and y 576 to 634 in unscaled units.
		GameManager gm = GameManager.getInstance();
		// タップ領域の判定
		if (gm.getDay() == 3 && xx > 584 && yy > 575 && xx < 699 && yy < 635)
		{
			if (gm.day3Events.contains(Day3Event.meetMarcus)
					&& !gm.day3Events.contains(Day3Event.clearMemo))
			{
				// The first tap plays 30402, which records lookMemo. Later taps show picture 32
				// instead, until clearMemo ends the window.
				if (!gm.day3Events.contains(Day3Event.lookMemo))
					startStory(30402);
				else
					showPicture(32);
			}
		}
	}

	@Override
	public void playSceneBgm()
	{
		GameManager gm = GameManager.getInstance();
		// Between rememberEnter and circuitManualMes on day 2, BGM 6 replaces the base music.
		if (gm.getDay() == 2
				&& gm.day2Events.contains(Day2Event.rememberEnter)
				&& !gm.day2Events.contains(Day2Event.circuitManualMes))
			gm.playBgm(this, 6, false);
		else
			super.playSceneBgm();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && !keepBackHidden)
		{
			mapActivity.startScene(Scene03_0.class);
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getSceneName()
	{
		GameManager gm = GameManager.getInstance();
		// Day 2 always uses scene03_1_0. Day 3 uses scene03_1_1 only from meeting until
		// clearAttacheCase.
		if (gm.getDay() == 2)
			return "scene03_1_0";
		else if (gm.getDay() == 3
				&& gm.day3Events.contains(Day3Event.meeting)
				&& !gm.day3Events.contains(Day3Event.clearAttacheCase))
			return "scene03_1_1";
		else
			return "scene03_1_0";
	}

	@Override
	public int getSceneNumber()
	{
		return 3001;
	}

	@Override
	public boolean canShowCandy()
	{
		GameManager gm = GameManager.getInstance();
		return gm.getDay() == 3
				&& gm.day3Events.contains(Day3Event.lookMemo)
				&& !gm.day3Events.contains(Day3Event.clearMemo);
	}
}
