/*
 * Handles a scene whose pending check depends on the day and the game clock. On days 2, 3, 4 and 6
 * it plays a story or a user message, chosen by progress flags or by clock-minute windows. On day
 * 2 the lower tap region stays closed until tweet 2033 is recalled, which sets rememberEnter and
 * plays 21002, leading into Scene03_1. The candy hint, remember animation and memory trigger share
 * one window: circuitManualMes is set and rememberEnter is not.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;

public class Scene03_0 extends BaseSceneActivity
{
	@Override
	public void onStoryFinished(int id)
	{
		super.onStoryFinished(id);
		switch(id)
		{

		case 21002:
			// 21002 is started only by tryStartRemember, so the finished memory story opens
			// Scene03_1 directly.
			mapActivity.startScene(Scene03_1.class);
			break;
		}
	}

	@Override
	public void onCandyClicked()
	{
		GameManager gm = GameManager.getInstance();

		if(gm.getDay()==2
			&& gm.day2Events.contains(Day2Event.circuitManualMes)
			&& !gm.day2Events.contains(Day2Event.rememberEnter))
			useCandyForHint(2090);
	}

	@Override
	public boolean checkPendingStory()
	{
		if(super.checkPendingStory())
			return false;

		GameManager gm=GameManager.getInstance();

		int day = gm.getDay();
		// Windows are written as hour*60 with an exclusive upper end. For example, 22*60 to 23*60
		// covers clockMinutes 1320 to 1379.
		int clockMinutes = gm.getClockMinutes();

		switch(day)
		{
		case 2:
			boolean started =false;

			// The animation starts independently of whether a story or message follows.
			if(gm.day2Events.contains(Day2Event.circuitManualMes)
				&& !gm.day2Events.contains(Day2Event.rememberEnter))
				startRememberAnim();


			// Story 21001 takes precedence over the clock-window message while clearRadio is set
			// and clearBoard is not.
			if(gm.day2Events.contains(Day2Event.clearRadio)
				&& !gm.day2Events.contains(Day2Event.clearBoard))
			{
				startStory(21001);

				started=true;
			}
			else if( clockMinutes >= 22*60 && clockMinutes < 23*60)
			{
				startUserMessage(8, 203);

				started=true;
			}

			// Only a story or message counts as pending. The remember animation alone still
			// returns false.
			if(started==false)
				return false;
			else
				return true;

		case 6:
			// On day 6, 60601 plays between angelaCipher and angelaMemo, ahead of the 10*60 to
			// 13*60 message.
			if(gm.day6Events.contains(Day6Event.angelaCipher)
				&& !gm.day6Events.contains(Day6Event.angelaMemo))
			{
				startStory(60601);

				return true;
			}
			else if(clockMinutes >= 10*60 && clockMinutes < 13*60)
			{
				startUserMessage(8, 602);

				return true;
			}
			else
				return false;

		case 3:
			if(clockMinutes >= 17*60 && clockMinutes < 19*60)
			{
				startUserMessage(9, 301);

				return true;
			}
			else
				return false;

		case 4:
			if(clockMinutes >= 20*60 && clockMinutes < 22*60)
			{
				startUserMessage(6, 410);

				return true;
			}
			else
				return false;

		default:
			return false;
		}
	}

	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y)
	{
		super.onSceneTouchDown(event, x, y);
		int xx = (int) (x / scale);
		int yy = (int) (y / scale);

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// The region covers x 133 to 615 and y 553 to 764 in unscaled units.
		if(xx>132&&yy>552&&xx<616&&yy<765)
		{
			// After day 2 the region always opens Scene03_1. On day 2 it opens only after
			// rememberEnter; before that, 21007 plays once circuitManualMes is set. Earlier days
			// ignore the tap.
			if((day == 2 && gm.day2Events.contains(Day2Event.rememberEnter))
				|| day > 2)
				mapActivity.startScene(Scene03_1.class);
			else if(day == 2 && gm.day2Events.contains(Day2Event.circuitManualMes))
				startStory(21007);
		}
	}

	@Override
	public boolean tryStartRemember(int tweetId)
	{
		if(super.tryStartRemember(tweetId))
			return true;

		GameManager gm = GameManager.getInstance();
		if(gm.getDay()==2
			&& tweetId==2033
			&& gm.day2Events.contains(Day2Event.circuitManualMes)
			&& !gm.day2Events.contains(Day2Event.rememberEnter))
		{
			// Saving rememberEnter makes this guard false, so the memory fires once and the candy
			// window closes.
			gm.day2Events.add(Day2Event.rememberEnter);
			gm.save();

			clearRememberAnim();
			startStory(21002);

			return true;
		}

		return false;
	}

	@Override
	public String getSceneName()
	{
		return "scene03_0";
	}

	@Override
	public int getSceneNumber()
	{
		return 3000;
	}

	@Override
	public boolean canShowCandy()
	{
		GameManager gm = GameManager.getInstance();
		return gm.getDay()==2
			&& gm.day2Events.contains(Day2Event.circuitManualMes)
			&& !gm.day2Events.contains(Day2Event.rememberEnter);
	};
}
