/*
 * Runs a day-4 scene. The first check plays 40601 and records enterBijutsu. Tapping the region
 * plays 40602, which opens the plaster puzzle. Once clearStatue is set, the next check plays
 * 40603, whose end records clearStatueMes so it is not repeated. Back leads to Scene04_6.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.puzzle.PlasterPuzzleActivity;

public class Scene04_1 extends BaseSceneActivity
{
	@Override
	public void onStoryFinished(int id)
	{
		super.onStoryFinished(id);
		GameManager gm = GameManager.getInstance();
		switch (id)
		{
			case 40601:
				gm.day4Events.add(Day4Event.enterBijutsu);
				gm.save();
				break;

			case 40602:
				startActivity(new Intent(this,PlasterPuzzleActivity.class));
				break;

			case 40603:
				gm.day4Events.add(Day4Event.clearStatueMes);
				gm.save();
				break;
		}
	}

	@Override
	public boolean checkPendingStory()
	{
		if (super.checkPendingStory())
			return false;

		GameManager gm = GameManager.getInstance();

		int id;
		if (gm.getDay() == 4)
		{
			// enterBijutsu is handled first. 40603 is picked only between clearStatue and
			// clearStatueMes.
			if (!gm.day4Events.contains(Day4Event.enterBijutsu))
				id = 40601;
			else if (!gm.day4Events.contains(Day4Event.clearStatue)
					|| gm.day4Events.contains(Day4Event.clearStatueMes))
				return false;
			else
				id = 40603;
		}

		else
			return false;

		startStory(id);
		return true;
	}

	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y)
	{
		super.onSceneTouchDown(event, x, y);
		int xx = (int) (x / scale);
		int yy = (int) (y / scale);

		// The region covers x 241 to 737 and y 354 to 565 in unscaled units, and stops responding
		// once clearStatue is set.
		GameManager gm = GameManager.getInstance();
		// タップ領域の判定
		if (gm.getDay() == 4 && xx > 240 && yy > 353 && xx < 240 + 498
				&& yy < 353 + 213
				&& !gm.day4Events.contains(Day4Event.clearStatue))
		{
			startStory(40602);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && !keepBackHidden)
		{
			mapActivity.startScene(Scene04_6.class);
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getSceneName()
	{
		return "scene04_1";
	}

	@Override
	public int getSceneNumber()
	{
		return 4001;
	}

}
