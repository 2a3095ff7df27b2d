/*
 * Handles a scene visited on days 1 to 7. For most days the pending check picks a user message by
 * clock window, with flag-driven stories taking priority on days 4, 5 and 6. Day 4 has its own
 * chain: after meetMarcus each check records comeSchool and plays 40201 or 40401. Once
 * rememberMistery is set, the candy hint, remember animation and tweet 4060 lead to rememberWarent
 * and story 40402, which opens Scene04_6. Taps anywhere open Scene04_6 from day 5 on, and on day 4
 * only under the conditions checked in onSceneTouchDown.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;

public class Scene04_0 extends BaseSceneActivity
{
	@Override
	public void onStoryFinished(int id)
	{
		super.onStoryFinished(id);
		GameManager gm = GameManager.getInstance();

		switch (id)
		{
			case 40402:
				// Without rememberMistery the finished story leads into 40403; with it, the scene
				// moves to Scene04_6.
				if (!gm.day4Events.contains(Day4Event.rememberMistery))
				{
					startStory(40403);
				}
				else
					mapActivity.startScene(Scene04_6.class);

				break;
		}
	}

	@Override
	public void onCandyClicked()
	{
		GameManager gm = GameManager.getInstance();

		if (gm.getDay() == 4
				&& gm.day4Events.contains(Day4Event.rememberMistery)
				&& !gm.day4Events.contains(Day4Event.rememberWarent))
			useCandyForHint(4080);
	}

	@Override
	public boolean checkPendingStory()
	{
		if (super.checkPendingStory())
			return false;

		GameManager gm = GameManager.getInstance();

		int day = gm.getDay();
		int clockMinutes = gm.getClockMinutes();
		switch (day)
		{
			case 1:
				// On day 1, minutes 420 to 659, 720 to 1079 and 1080 to 1379 each give a message.
				// The 660 to 719 gap and times outside these give nothing.
				if (clockMinutes >= 7 * 60 && clockMinutes < 11 * 60)
				{
					startUserMessage(3, 101);
					return true;
				}
				else if (clockMinutes >= 12 * 60 && clockMinutes < 18 * 60)
				{
					startUserMessage(3, 103);
					return true;
				}
				else if (clockMinutes >= 18 * 60 && clockMinutes < 23 * 60)
				{
					startUserMessage(3, 104);
					return true;
				}
				else
					return false;

			case 2:
				// Both day-2 windows share the return true below; only the else branch returns
				// false.
				if (clockMinutes >= 6 * 60 && clockMinutes < 18 * 60)
				{
					startUserMessage(3, 201);
				}
				else if (clockMinutes >= 18 * 60 && clockMinutes < 23 * 60)
				{
					startUserMessage(3, 202);

				}
				else
					return false;

				return true;

			case 3:
				if (clockMinutes >= 7 * 60 && clockMinutes < 17 * 60)
				{
					startUserMessage(3, 301);

					return true;
				}
				else if (clockMinutes >= 17 * 60 && clockMinutes < 23 * 60)
				{
					startUserMessage(3, 302);

					return true;
				}
				else
					return false;

			case 4:
				// The animation uses the same window as the candy hint and runs regardless of what
				// follows.
				if (gm.day4Events.contains(Day4Event.rememberMistery)
						&& !gm.day4Events.contains(Day4Event.rememberWarent))
					startRememberAnim();

				if (!gm.day4Events.contains(Day4Event.meetMarcus))
				{
					// マーカスに会う前
					if (clockMinutes >= 7 * 60 && clockMinutes < 13 * 60)
					{
						startUserMessage(3, 401);
						return true;
					}
					else if (clockMinutes >= 13 * 60 && clockMinutes < 14 * 60)
					{
						startUserMessage(6, 403);
						return true;
					}
					else
						return false;
				}
				else
				{
					// マーカスに会ってから
					gm.day4Events.add(Day4Event.comeSchool);
					gm.save();

					if (clockMinutes >= 7 * 60 && clockMinutes < 13 * 60)
					{
						// In the morning window, 40201 plays until clearBoxMes is set, then
						// message 401 takes its place.
						if (!gm.day4Events.contains(Day4Event.clearBoxMes))
							startStory(40201);
						else
						{
							startUserMessage(3, 401);
							return true;
						}

						return true;
					}
					else if (clockMinutes >= 13 * 60)
					{
						// From 13*60 onward, 40401 plays with no upper bound until rememberWarent
						// is set. After that only 13*60 to 14*60 gives message 403; later times
						// break out and return false.
						if (!gm.day4Events.contains(Day4Event.rememberWarent))
						{
							startStory(40401);
							return true;
						}

						if (clockMinutes < 14 * 60)
						{
							startUserMessage(6, 403);
							return true;
						}
					}
					else
						return false;
				}
				break;

			case 5:
				// Day 5 plays 50701 while timeTable is held and clearWaterPlant is not, ahead of
				// the clock windows. Minutes 900 to 1019 give nothing.
				if (gm.items.contains(Item.timeTable) && !gm.day5Events.contains(Day5Event.clearWaterPlant))
				{
					startStory(50701);
					return true;
				}
				else if (clockMinutes >= 7 * 60 && clockMinutes < 15 * 60)
				{
					startUserMessage(3, 501);
					return true;
				}
				else if (clockMinutes >= 17 * 60 && clockMinutes < 23 * 60)
				{
					startUserMessage(3, 502);
					return true;
				}
				else
					return false;

			case 6:
				if (gm.day6Events.contains(Day6Event.meetMarcus)
						&& !gm.day6Events.contains(Day6Event.angelaCipher))
				{
					startStory(60201);
					return true;
				}
				else if (clockMinutes >= 8 * 60 && clockMinutes < 10 * 60)
				{
					startUserMessage(3, 601);
					return true;
				}
				else if (clockMinutes >= 13 * 60 && clockMinutes < 24 * 60)
				{
					startUserMessage(3, 603);
					return true;
				}
				else
					return false;

			case 7:
				// On day 7 message 701 plays from 7*60 until meetGordon is recorded.
				if (clockMinutes >= 7 * 60 && clockMinutes < 24 * 60
						&& !gm.day7Events.contains(Day7Event.meetGordon))
				{
					startUserMessage(3, 701);
					return true;
				}
				else
					return false;

			default:
				return false;
		}

		// Only day 4 reaches this line, by breaking out of its case.
		return false;
	}

	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y)
	{
		super.onSceneTouchDown(event, x, y);
		GameManager gm = GameManager.getInstance();

		int day = gm.getDay();
		int clockMinutes = gm.getClockMinutes();
		// The whole screen counts as the tap target here. Days 1 to 3 ignore taps.
		if (day >= 4)
		{
			if (day == 4)
			{
				// Before 12*60 a tap does nothing. It also does nothing between rememberMistery
				// and rememberWarent, which leaves that step to tryStartRemember.
				if (clockMinutes >= 12 * 60)
				{
					if (!gm.day4Events.contains(Day4Event.rememberMistery))
						startStory(40403);
					else if (!gm.day4Events.contains(Day4Event.rememberWarent))
					{
					}
					else
						mapActivity.startScene(Scene04_6.class);
				}

				return;
			}

			mapActivity.startScene(Scene04_6.class);
		}

	}

	@Override
	public boolean tryStartRemember(int tweetId)
	{
		if (super.tryStartRemember(tweetId))
			return true;

		GameManager gm = GameManager.getInstance();
		// Only tweet 4060 triggers this memory, and only inside the candy window.
		if (gm.getDay() == 4 && tweetId == 4060
				&& gm.day4Events.contains(Day4Event.rememberMistery)
				&& !gm.day4Events.contains(Day4Event.rememberWarent))
		{
			// Saving rememberWarent makes this guard false, so 40402 fires once and the candy
			// window closes.
			gm.day4Events.add(Day4Event.rememberWarent);
			gm.save();

			clearRememberAnim();
			startStory(40402);

			return true;
		}
		else
			return false;
	}

	@Override
	public String getSceneName()
	{
		return "scene04_0";
	}

	@Override
	public int getSceneNumber()
	{
		return 4000;
	}

	@Override
	public boolean canShowCandy()
	{
		GameManager gm = GameManager.getInstance();
		return gm.getDay() == 4
				&& gm.day4Events.contains(Day4Event.rememberMistery)
				&& !gm.day4Events.contains(Day4Event.rememberWarent);
	};
}
