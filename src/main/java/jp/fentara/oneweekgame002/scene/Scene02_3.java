/*
 * Runs one day-7 scene. A tap on the central region either moves on to Scene02_4 or plays story
 * 70308, which launches the matching puzzle. When a pending check finds new progress flags in
 * day7Events, it plays a follow-up message. Each follow-up story adds its own message flag and
 * saves when it ends, so the pending check stops choosing it.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.puzzle.MatchingPuzzleActivity;

public class Scene02_3 extends BaseSceneActivity
{

	@Override
	public void onStoryFinished(int id)
	{
		super.onStoryFinished(id);
		GameManager gm = GameManager.getInstance();
		switch (id)
		{
			case 70307:
				// Adding clearUnderPathMes makes the first branch of checkPendingStory false, so
				// 70307 is not picked again.
				gm.day7Events.add(Day7Event.clearUnderPathMes);
				gm.save();
				break;

			case 70308:
			{
				Intent intent = new Intent(this, MatchingPuzzleActivity.class);
				// The puzzle receives stage 1 through the "stage" extra.
				intent.putExtra("stage", 1);
				startActivity(intent);
			}
				break;

			case 70309:
				gm.day7Events.add(Day7Event.clearUnderpathDoorMes);
				gm.save();
				gm.playSe(this, 6);

				// Switching to scene02_3_1 matches what getSceneName returns once
				// clearUnderpathDoorMes is set.
				changeScene("scene02_3_1", 3.0f);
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
		// clearUnderPath is checked first, so its message plays before the door message. 70309 is
		// chosen only when clearUnderpathDoor is set and clearUnderpathDoorMes is not.
		if (gm.day7Events.contains(Day7Event.clearUnderPath)
				&& !gm.day7Events.contains(Day7Event.clearUnderPathMes))
			id = 70307;
		else if (!gm.day7Events.contains(Day7Event.clearUnderpathDoor)
				|| gm.day7Events.contains(Day7Event.clearUnderpathDoorMes))
			return false;
		else
			id = 70309;

		startStory(id);
		return true;
	}

	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y)
	{
		super.onSceneTouchDown(event, x, y);
		// Touch coordinates are divided by scale so the bounds below are in unscaled units. With
		// exclusive bounds, the region covers x 238 to 503 and y 214 to 646.
		int xx = (int) (x / scale);
		int yy = (int) (y / scale);

		GameManager gm = GameManager.getInstance();
		// タップ領域の判定
		if (xx > 237 && yy > 213 && xx < 237 + 267 && yy < 213 + 434)
		{
			// Until the door message has played, a tap replays story 70308 instead of leaving.
			if (gm.day7Events.contains(Day7Event.clearUnderpathDoorMes))
				mapActivity.startScene(Scene02_4.class);

			else
				startStory(70308);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && !keepBackHidden)
		{
			mapActivity.startScene(Scene02_1.class);
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getSceneName()
	{
		return GameManager.getInstance().day7Events
				.contains(Day7Event.clearUnderpathDoorMes) ? "scene02_3_1"
				: "scene02_3_0";
	}

	@Override
	public int getSceneNumber()
	{
		return 2003;
	}

}
