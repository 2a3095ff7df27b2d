/*
 * Plays one day-3 story and otherwise a per-day timetable of user messages, chosen by
 * GameManager's day and its clock in minutes since midnight. checkPendingStory starts the first
 * matching entry and returns true. When story 30201 finishes, onStoryFinished saves talkMayor, so
 * later day-3 visits fall through to the timetable.
 */
package jp.fentara.oneweekgame002.scene;

import jp.fentara.oneweekgame002.GameManager;

public class Scene11_0 extends BaseSceneActivity
{	
	@Override
	public int getSceneNumber()
	{
		return 11000;
	}
	@Override
	public void onStoryFinished(int storyId)
	{
		super.onStoryFinished(storyId);

		GameManager gm = GameManager.getInstance();
		switch(storyId)
		{
		// talkMayor ends the day-3 story branch in checkPendingStory.
		case 30201:
		{	gm.day3Events.add(GameManager.Day3Event.talkMayor);
			gm.save();	
		}
		break;
		}
	}
	@Override
    public boolean checkPendingStory()
    {
		// A pending base-class story makes this return false before any check here.
		if( super.checkPendingStory() )
			return false;

		GameManager gm = GameManager.getInstance();
		final int day = gm.getDay();
		final int clockMinutes = gm.getClockMinutes();

		switch( day )
		{
		case 1:
			{
				// Windows are half-open: on day 1, clock 13*60 = 780 misses the first window and
				// starts message 9, 101; after 23:00 nothing starts.
				if( clockMinutes >= 8 * 60 && clockMinutes < 13 * 60 )
				{
					startUserMessage( 6, 101 );
					return true;
				}
				else if( clockMinutes >= 13 * 60 && clockMinutes < 18 * 60 )
				{
					startUserMessage( 9, 101 );
					return true;
				}					
				else if( clockMinutes >= 18 * 60 && clockMinutes < 23 * 60 )
				{
					startUserMessage( 6, 103 );
					return true;
				}
			}
			break;
			
		case 2:
			{
				if( clockMinutes >= 8 * 60 && clockMinutes < 17 * 60 )
				{
					startUserMessage( 6, 201 );
					return true;
				}
				else if( clockMinutes >= 17 * 60 && clockMinutes < 20 * 60 )
				{
					startUserMessage( 9, 201 );
					return true;
				}					
				else if( clockMinutes >= 20 * 60 && clockMinutes < 24 * 60 )
				{
					startUserMessage( 6, 203 );
					return true;
				}
			}
			break;
			
		case 3:
			{
				// This flag test comes before every clock window, so once meetMarcus is set on day
				// 3 the mayor story plays at any hour.
				if(gm.day3Events.contains(GameManager.Day3Event.meetMarcus)
					&& !gm.day3Events.contains(GameManager.Day3Event.talkMayor)) 
				{	
					startStory(30201);
					return true;
				}
				else if( clockMinutes >= 7 * 60 && clockMinutes < 11 * 60 )
				{
					startUserMessage( 6, 301 );
					return true;
				}				
				else if( clockMinutes >= 11 * 60 && clockMinutes < 16 * 60 )
				{
					startUserMessage( 6, 302 );
					return true;
				}
				else if( clockMinutes >= 16 * 60 && clockMinutes < 19 * 60 )
				{
					startUserMessage( 6, 303 );
					return true;
				}
				else if( clockMinutes >= 19 * 60 && clockMinutes < 21 * 60 )
				{
					// Returns true even when the item or flag holds message 9, 302 back.
					if(!gm.items.contains(GameManager.Item.circuitBlock4) &&
							!gm.day3Events.contains(GameManager.Day3Event.circuitVoiceChanger))
							startUserMessage( 9, 302 );
							return true;
				}
				else if( clockMinutes >= 21 * 60 && clockMinutes < 24 * 60 )
				{
					startUserMessage( 6, 304 );
					return true;
				}						
			}
			break;
			
		case 4:
			{
				if( clockMinutes >= 8 * 60 && clockMinutes < 11 * 60 )
				{
					startUserMessage( 6, 401 );
					return true;
				}
				else if( clockMinutes >= 11 * 60 && clockMinutes < 22 * 60 )
				{
					startUserMessage( 9, 401 );
					return true;
				}
				else if( clockMinutes >= 22 * 60 && clockMinutes < 24 * 60 )
				{
					startUserMessage( 6, 411);
					return true;
				}						
			}
			break;
			
		case 5:
			{
				if( clockMinutes >= 8 * 60 && clockMinutes < 15 * 60 )
				{
					// As on day 3, true is returned whether or not message 6, 501 starts.
					if(!gm.items.contains(GameManager.Item.circuitBlock5) &&
							!gm.day5Events.contains(GameManager.Day5Event.circuitSiren))
							startUserMessage( 6, 501 );
						return true;
				}
				else if( clockMinutes >= 15 * 60 && clockMinutes < 24 * 60 )
				{
					startUserMessage( 9, 501 );
					return true;
				}						
			}
			break;
			
		case 6:
			{
				if( clockMinutes >= 8 * 60 && clockMinutes < 10 * 60 )
				{
					startUserMessage( 6, 601 );
					return true;
				}
				// Day 6 leaves 10:00 to 13:00, and the hours before 8:00, without a message.
				if( clockMinutes >= 13 * 60 && clockMinutes < 24 * 60 )
				{
					startUserMessage( 6, 603 );
					return true;
				}
			}
			break;
			
		case 7:
			{
				// Day 7 runs without a gap from 7:00 to midnight, so 11:00 already gives message
				// 9, 701.
				if( clockMinutes >= 7 * 60 && clockMinutes < 11 * 60 )
				{
					startUserMessage( 6, 701 );
					return true;
				}
				else if( clockMinutes >= 11 * 60 && clockMinutes < 24 * 60 )
				{
					startUserMessage( 9, 701 );
					return true;
				}						
			}
			break;
		}
		return false;
    }
	@Override
	public String getSceneName()
	{
		return "scene11_0";
	}
}
