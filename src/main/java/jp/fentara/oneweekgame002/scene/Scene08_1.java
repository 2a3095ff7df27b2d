/*
 * Runs one map scene whose art, music, stories and touch areas all follow the current day and the
 * event flags in the GameManager singleton. getSceneName picks the art. checkPendingStory starts
 * at most one owed story per call. onStoryFinished saves the matching flag, and that saved flag is
 * what stops the story from being chosen again. Touches are scaled to base coordinates and tested
 * against fixed rectangles. changeBackground steps set keepBackHidden, which onKeyDown reads to
 * decide whether Back leaves for Scene08_0.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.puzzle.BombPuzzleActivity;

public class Scene08_1 extends BaseSceneActivity
{
	@Override
	public int getSceneNumber()
	{
		// playSceneBgm picks the scene's music by this number.
		return 8001;
	}
	
	/**
	 * Step 0 makes Back usable again. Step 1 switches to BGM 2 and sets keepBackHidden, so
	 * onKeyDown passes Back on to the base class. Step 2 swaps the art to scene08_1_0. Any other
	 * step does nothing.
	 */
	@Override
    public void changeBackground( int nextStep )
    {
    	GameManager gm = GameManager.getInstance();
		if(nextStep == 0)
		{
			keepBackHidden = false;
			showBackButton();			
		}
		else if(nextStep == 1)
		{
			gm.playBgm(this, 2, false);
			
			keepBackHidden = true;
			hideBackButton();	
		}
		else if(nextStep == 2)
		{
			changeScene( "scene08_1_0", 3.0F );
		}
    }
	/**
	 * Only day 7 varies: without bombCipher the name is scene08_1_1, with it scene08_1_2; every
	 * other day gets scene08_1_0.
	 */
	@Override
	public String getSceneName() 
	{
		GameManager gm = GameManager.getInstance();
		if( gm.getDay() == 7 )
		{
			if( !gm.items.contains(GameManager.Item.bombCipher) )
				return "scene08_1_1";
			else
				return "scene08_1_2";
		}

		return "scene08_1_0";
	}
	@Override
	public void onStoryFinished(int storyId)
	{
		super.onStoryFinished(storyId);

		GameManager gm = GameManager.getInstance();
		switch( storyId )
		{
		// clearTenkeyMes is the flag checkPendingStory tests on day 2, so saving it here keeps
		// story 20902 from starting again.
		case 20902:
			gm.day2Events.add(GameManager.Day2Event.clearTenkeyMes);
			gm.save();
			break;
		// findBomb is saved before the art changes, so playSceneBgm and the day-7 touch check
		// already see it.
		case 70202:
			{
				gm.day7Events.add(GameManager.Day7Event.findBomb);
				gm.save();
				changeScene( "scene08_1_2", 3.0F );
			}
			break;
		case 70204:
			gm.day7Events.add(GameManager.Day7Event.enterNumberMes);
			gm.save();
			break;
		case 70203:
			startActivity( new Intent(this, BombPuzzleActivity.class) );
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

		switch( day ) 
		{
		case 2:
			{
				if( gm.day2Events.contains(GameManager.Day2Event.clearTenkey) &&
					!gm.day2Events.contains(GameManager.Day2Event.clearTenkeyMes) )
				{
					startStory( 20902 );
					return true;
				}
			}
			break;
		case 7:
			{
				// Order sets priority: while findBomb is missing, story 70202 starts even if
				// enterNumber is also set.
				if( gm.day7Events.contains(GameManager.Day7Event.meetMarcus) &&
					!gm.day7Events.contains(GameManager.Day7Event.findBomb) )
				{
					startStory( 70202 );
					return true;
				}
				else if( gm.day7Events.contains(GameManager.Day7Event.enterNumber) &&
					!gm.day7Events.contains(GameManager.Day7Event.enterNumberMes) )
				{
					startStory( 70204 );
					return true;
				}
			}
			break;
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
    	int day = gm.getDay();

		// Rectangle bounds are exclusive: on day 2 a tap at (200, 500) lies inside 34..276 by
		// 438..552 and starts story 20903 unless circuitBoard is held.
		if( day == 2 )
		{
	    	if( x > 34 && y > 438 && x < 276 && y < 552 && 
				!gm.items.contains(GameManager.Item.circuitBoard) )
			{
				startStory( 20903 );
			}
		}
    	else if( day == 7 )
    	{
    		// This area and the story area below do not overlap, so on day 7 picture 25 shows for
    		// any tap here, whatever the flags.
    		if( x > 387 && y > 450 && x < 494 && y < 503 )
    		{
    			showPicture(25);
    		}
	    	else if( x > 100 && y > 411 && x < 317 && y < 533 && 
	    			 gm.day7Events.contains( GameManager.Day7Event.findBomb ) && 
	    			 !gm.day7Events.contains( GameManager.Day7Event.enterNumber ) )
	    	{
	    		// Offered only between finding the bomb and entering the number.
	    		startStory( 70203 );	    		
	    	}
    	}
    }
	@Override
    public void playSceneBgm()
    {
		GameManager gm = GameManager.getInstance();
		// From finding the bomb until the number message is shown, BGM 2 plays instead of the base
		// scene BGM.
		if( gm.day7Events.contains( GameManager.Day7Event.findBomb ) && 
			!gm.day7Events.contains( GameManager.Day7Event.enterNumberMes ) )
		{
			gm.playBgm( this, 2, false );
		}
		else
			super.playSceneBgm();
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back leaves for Scene08_0 unless keepBackHidden is set.
		if(keyCode == KeyEvent.KEYCODE_BACK && !keepBackHidden)
		{
			mapActivity.startScene(Scene08_0.class);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}	
}
