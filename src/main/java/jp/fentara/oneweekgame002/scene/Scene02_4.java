/*
 * Runs the day-7 scene reached from Scene02_3, advancing through day7Events flags. The first check
 * plays 70312, whose end sets meetGordon and starts the remember animation. Recalling tweet 7048
 * or 7054 then sets rememberHarbie, and item 11 starts the circuit block until clearStangun is
 * set. After that, message 70314 consumes the Rope, and tapping plays 70315, which records
 * comeMayor. getSceneName and playSceneBgm read the same flags, so art and music follow this
 * progression.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;

public class Scene02_4 extends BaseSceneActivity
{
	@Override
	public void changeBackground(int id)
	{
		GameManager gm = GameManager.getInstance();

		// Background 0 plays BGM 3 and lets back work again. Background 1 plays BGM 2 and sets
		// keepBackHidden, so onKeyDown ignores back while it shows. Any other id changes nothing.
		if (id == 0)
		{
			gm.playBgm(this, 3, false);
			keepBackHidden = false;

		}
		else if (id == 1)
		{
			gm.playBgm(this, 2, false);
			keepBackHidden = true;
		}
	}

	@Override
	public void onStoryFinished(int id)
	{
		super.onStoryFinished(id);
		GameManager gm = GameManager.getInstance();

		switch (id)
		{
			case 70312:
				gm.day7Events.add(Day7Event.meetGordon);
				gm.save();

				// The scene switches to scene02_4_2 and the animation restarts, leaving the scene
				// waiting for tryStartRemember.
				changeScene("scene02_4_2", 0);
				startRememberAnim();
				break;

			case 70313:
				changeScene("scene02_4_2", 0);
				break;

			case 70314:
				gm.day7Events.add(Day7Event.clearStangunMes);
				// Rope leaves the inventory in the same step that records the message flag, and
				// the single save below stores both.
				gm.items.remove(Item.Rope);

				gm.save();
				break;

			case 70315:
				gm.day7Events.add(Day7Event.comeMayor);
				gm.save();
				gm.playSe(this, 6);

				changeScene("scene02_4_1", 3.0f);
				break;
		}
	}

	@Override
	public void onCandyClicked()
	{
		GameManager gm = GameManager.getInstance();
		// The hint uses the same condition as canShowCandy, so it is offered only while
		// rememberHarbie is still missing on day 7.
		if (gm.getDay() == 7
				&& !gm.day7Events.contains(Day7Event.rememberHarbie))
			useCandyForHint(7060);
	}

	@Override
	public boolean onSelectItem(int itemID)
	{
		GameManager gm = GameManager.getInstance();
		// Any other item, or item 11 once clearStangun is set, falls through to the base handling.
		if (gm.getDay() == 7 && itemID == 11
				&& !gm.day7Events.contains(Day7Event.clearStangun))
		{
			startCircuitBlock();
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
		// The animation is restarted on every check in this window, whether or not a story
		// follows.
		if (gm.day7Events.contains(Day7Event.meetGordon)
				&& !gm.day7Events.contains(Day7Event.rememberHarbie))
		{
			startRememberAnim();
		}

		// 70312 plays only before meetGordon. 70314 plays only between clearStangun and
		// clearStangunMes, after the background is forced to scene02_4_0.
		if (!gm.day7Events.contains(Day7Event.meetGordon))
			id = 70312;
		else if (!gm.day7Events.contains(Day7Event.clearStangun)
				|| gm.day7Events.contains(Day7Event.clearStangunMes))
			return false;
		else
		{
			changeScene("scene02_4_0", 0);
			id = 70314;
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

		GameManager gm = GameManager.getInstance();
		// タップ領域の判定
		if (xx > 237 && yy > 213 && xx < 237 + 267 && yy < 213 + 434)
		{
			int id;
			// Before clearStangunMes, a tap plays 70311. After it, a tap plays 70315 until
			// comeMayor is recorded, then leads to Scene01_1.
			if (gm.day7Events.contains(Day7Event.clearStangunMes))
			{
				if (gm.day7Events.contains(Day7Event.comeMayor))
				{
					mapActivity.startScene(Scene01_1.class);
					return;

				}

				id = 70315;
			}
			else
				id = 70311;

			startStory(id);
		}
	}

	@Override
	public boolean tryStartRemember(int tweetId)
	{
		if (super.tryStartRemember(tweetId))
			return true;

		GameManager gm = GameManager.getInstance();
		// Either tweet 7048 or 7054 triggers the memory.
		if (gm.getDay() == 7 && (tweetId == 7048 || tweetId == 7054)
				&& !gm.day7Events.contains(Day7Event.rememberHarbie))
		{
			// Storing rememberHarbie makes the guard above false, so the memory fires once, and it
			// also closes the candy window.
			gm.day7Events.add(Day7Event.rememberHarbie);
			gm.save();

			clearRememberAnim();
			changeScene("scene02_4_0", 0);
			startStory(70313);

			return true;
		}
		else
			return false;
	}

	@Override
	public void playSceneBgm()
	{
		GameManager gm = GameManager.getInstance();
		// BGM 3 is the default. BGM 2 plays from meetGordon until the stun-gun message is
		// recorded.
		int bgmNo = 3;
		if (gm.day7Events.contains(Day7Event.meetGordon)
				&& !gm.day7Events.contains(Day7Event.clearStangunMes))
			bgmNo = 2;

		gm.playBgm(this, bgmNo, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && !keepBackHidden)
		{
			mapActivity.startScene(Scene02_3.class);
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getSceneName()
	{
		GameManager gm = GameManager.getInstance();
		// comeMayor is tested first, so scene02_4_1 takes precedence over every later state.
		if (gm.day7Events.contains(Day7Event.comeMayor))
			return "scene02_4_1";
		else if (gm.day7Events.contains(Day7Event.meetGordon)
				&& !gm.day7Events.contains(Day7Event.rememberHarbie))
			return "scene02_4_2";
		else if (gm.day7Events.contains(Day7Event.rememberHarbie)
				&& !gm.day7Events.contains(Day7Event.clearStangun))
			return "scene02_4_2";
		else
			return "scene02_4_0";
	}

	@Override
	public int getSceneNumber()
	{
		return 2004;
	}

	@Override
	public boolean canShowCandy()
	{
		GameManager gm = GameManager.getInstance();
		return gm.getDay() == 7
				&& !gm.day7Events.contains(Day7Event.rememberHarbie);
	}

}
