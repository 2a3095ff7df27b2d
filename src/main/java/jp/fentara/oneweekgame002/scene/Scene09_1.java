/*
 * Holds the area reached from Scene09_0. On day 5 the first visit plays story 50504, and its
 * completion saves enterWarehouse so it plays once. Two touch areas start story 50505 or 50506,
 * depending on whether timeTable is held, until clearWaterPlant is set. Back returns to Scene09_0
 * unless keepBackHidden is set.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;

public class Scene09_1 extends BaseSceneActivity
{
	@Override
	public int getSceneNumber()
	{
		return 9001;
	}
	
	@Override
	public void onStoryFinished(int storyId)
	{
		super.onStoryFinished(storyId);
		
		GameManager gm = GameManager.getInstance();
		switch( storyId )
		{
		case 50504:
			gm.day5Events.add(GameManager.Day5Event.enterWarehouse);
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
		int day = gm.getDay();

		if( day == 5 && 
			!gm.day5Events.contains(GameManager.Day5Event.enterWarehouse) )
		{
			startStory( 50504 );
			return true;
		}
		return false;
    }
	@Override
    public void onSceneTouchDown( MotionEvent event, int x, int y )
    {
    	super.onSceneTouchDown(event, x, y);
    	
    	// convert touch position to base-resolution coordinates
    	x /= scale;
    	y /= scale;

    	GameManager gm = GameManager.getInstance();

		if( gm.getDay() == 5 )
    	{
			// The two areas overlap where x is 183..378 and y is 628..633, and both are tested.
			// Their timeTable checks exclude each other, so a tap at (200, 630) starts at most one
			// story.
			if( x > 150 && y > 585 && x < 378 && y < 633 )
			{
		    	if( !gm.items.contains(GameManager.Item.timeTable) &&
		    		!gm.day5Events.contains(GameManager.Day5Event.clearWaterPlant))
		    	{
			    	startStory( 50505 );
		    	}
			}
			if( x > 183 && y > 628 && x < 448 && y < 825 )
			{
		    	if( gm.items.contains(GameManager.Item.timeTable) &&
		    		!gm.day5Events.contains(GameManager.Day5Event.clearWaterPlant))
		    	{
			    	startStory( 50506 );	    				    		
		    	}
			}			
    	}
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK && !keepBackHidden)
		{
			mapActivity.startScene(Scene09_0.class);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public String getSceneName()
	{
		return "scene09_1";
	}
}
