/*
 * Serves as the gate to Scene09_1 and hosts day-dependent stories, messages and a day-6 memory
 * step, all driven by GameManager's day, clock and event flags. Day 5 follows a chain: after
 * findBook, touching the big area starts story 50502, which opens WarehousePuzzleActivity. Once
 * clearWarehouse is set, story 50503 records its message flag and moves to Scene09_1. On day 6,
 * between meetMarcus and clearNatarie, the remember animation, story 60401 and the candy hint are
 * all active, and tryStartRemember with tweet 6122 closes that phase.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.WarehousePuzzleActivity;

public class Scene09_0 extends BaseSceneActivity
{
	@Override
	public int getSceneNumber()
	{
		return 9000;
	}
	
	@Override
	public void onStoryFinished(int storyId)
	{
		super.onStoryFinished(storyId);

		GameManager gm = GameManager.getInstance();		
		switch( storyId )
		{
		case 50502:				
			startActivity( new Intent( this, WarehousePuzzleActivity.class) );
			break;
		case 50503:
			gm.day5Events.add(GameManager.Day5Event.clearWarehouseMes);
			gm.save();
			mapActivity.startScene(Scene09_1.class);
			break;
			case 50507:
			gm.day5Events.add(GameManager.Day5Event.angelaGoHome);
			gm.save();
			break;
		}
	}
	@Override
    public boolean checkPendingStory()
    {
		if( super.checkPendingStory() )
			return false;

		GameManager gm = GameManager.getInstance();
		final int day = gm.getDay();
		final int clockMinutes = gm.getClockMinutes();

		switch(day)
		{
		case 3:
			{
				// Minutes since midnight, half-open: 13*60 = 780 up to 899, so 13:00 shows message
				// 9, 301 and 15:00 does not.
				if( clockMinutes >= 13*60 && clockMinutes < 15*60 )
				{
					startUserMessage( 9, 301 );
					return true;
				}
			}
			break;
		case 5:
			{
				// Checked in order, and the first match wins. This branch alone returns false
				// after starting its story.
				if( gm.day5Events.contains(GameManager.Day5Event.clearWarehouse) &&
					!gm.day5Events.contains(GameManager.Day5Event.clearWarehouseMes) )
				{
					startStory( 50503 );					
					return false;
				}
				else if( gm.day5Events.contains(GameManager.Day5Event.findBook) &&
					!gm.items.contains(GameManager.Item.timeTable) )
				{
					startStory( 50501 );
					return true;
				}
				else if( gm.day5Events.contains(GameManager.Day5Event.enterWarehouse) &&
					!gm.day5Events.contains(GameManager.Day5Event.angelaGoHome) )
				{
					startStory( 50507 );
					return true;
				}
			}
			break;
		case 6:
			{
				// Same condition as the story below, so the remember animation starts just before
				// story 60401.
				if(gm.day6Events.contains(GameManager.Day6Event.meetMarcus)
				   && !gm.day6Events.contains(GameManager.Day6Event.clearNatarie))
					startRememberAnim();

				if( gm.day6Events.contains(GameManager.Day6Event.meetMarcus) &&
					!gm.day6Events.contains(GameManager.Day6Event.clearNatarie) )
				{
					startStory( 60401 );
					return true;
				}
				// Reached only when the story branch did not match; for example, with clearNatarie
				// set, clock 660 gives message 7, 603.
				if( clockMinutes >= 10*60 && clockMinutes < 13*60 )
				{
					startUserMessage( 7, 603 );
					return true;
				}
			}
			break;
		}

		return false;
    }
	@Override
    public boolean tryStartRemember(int tweetId)
    {
    	if( super.tryStartRemember(tweetId) )
    		return true;

    	GameManager gm = GameManager.getInstance();
    	final int day = gm.getDay();

    	if( day == 6 )
    	{
	    	// Only tweet 6122 on day 6 resolves this. clearNatarie is saved first, which
	    	// ends canShowCandy, onCandyClicked and story 60401 for this scene.
	    	if( tweetId == 6122 &&
				gm.day6Events.contains(GameManager.Day6Event.meetMarcus) &&
				!gm.day6Events.contains(GameManager.Day6Event.clearNatarie) )
			{
				gm.day6Events.add(GameManager.Day6Event.clearNatarie);
				gm.save();		
				// Stops the animation begun in checkPendingStory before loading tweets 601 and
				// playing story 60402.
				clearRememberAnim();
				gm.loadStoryTweets(601);
				startStory( 60402 );
				return true;
			}
    	}
		
    	return false;
    }
	/**
	 * Uses the same three tests as onCandyClicked and the day-6 story branch, so if one of them
	 * changes the others need to change with it.
	 */
	@Override
    public boolean canShowCandy()
    {
		GameManager gm = GameManager.getInstance();
		if( gm.getDay() == 6 && 
			gm.day6Events.contains(GameManager.Day6Event.meetMarcus) &&
			!gm.day6Events.contains(GameManager.Day6Event.clearNatarie) )
		{
			return true;
		}
		else
			return false;
    }
	@Override
    public void onCandyClicked()
    {
		GameManager gm = GameManager.getInstance();
		if( gm.getDay() == 6 && 
			gm.day6Events.contains(GameManager.Day6Event.meetMarcus) &&
			!gm.day6Events.contains(GameManager.Day6Event.clearNatarie) )
		{
			useCandyForHint(6050);
		}
    }
	@Override
    public void onSceneTouchDown( MotionEvent event, int x, int y )
    {
    	super.onSceneTouchDown(event, x, y);
    	
    	// convert touch position to base-resolution coordinates
    	x /= scale;
    	y /= scale;

    	GameManager gm = GameManager.getInstance();
    	final int day = gm.getDay();


    	// One area in base coordinates with exclusive bounds; taps outside 32..394 by 104..572 do
    	// nothing.
    	if( x > 32 && y > 104 && x < 394 && y < 572 )
    	{
			// Day 5 has three outcomes: findBook without clearWarehouse starts 50502, no
			// clearWarehouse otherwise ignores the tap, and clearWarehouse falls through to
			// Scene09_1. Days before 5 return here; day 6 or later always goes to Scene09_1.
			if( day == 5 )
	    	{
	    		if( gm.day5Events.contains(GameManager.Day5Event.findBook) &&
	    			!gm.day5Events.contains(GameManager.Day5Event.clearWarehouse) )
	    		{
			    	startStory( 50502 );
			    	return;
	    		}
	    		else if( !gm.day5Events.contains(GameManager.Day5Event.clearWarehouse) )
	    			return;
	    	}
			else if( day <= 5 )
				return;
    	

			mapActivity.startScene(Scene09_1.class);
		}
    }
	@Override
	public String getSceneName()
	{
		return "scene09_0_0";
	}

}
