/*
 * Shows a per-day timetable of user messages. checkPendingStory reads the day and the clock in
 * minutes since midnight, starts the message of the first window that holds the clock and returns
 * true. It returns false in the gaps between windows and on days outside 1 to 7.
 */
package jp.fentara.oneweekgame002.scene;

import jp.fentara.oneweekgame002.GameManager;

public class Scene10_0 extends BaseSceneActivity
{	
	@Override
	public int getSceneNumber()
	{
		return 10000;
	}
	@Override
    public boolean checkPendingStory()
    {
		// If the base class reports something pending, this returns false without checking the
		// timetable.
		if( super.checkPendingStory() )
			return false;

		GameManager gm = GameManager.getInstance();
		final int day = gm.getDay();
		final int clockMinutes = gm.getClockMinutes();

		switch(day)
		{
		case 1:
			{
				// Each window is half-open [start, end): on day 1, clock 12*60 = 720 fails the
				// first test and starts message 4, 102. From 16:00 to 19:00 and from 23:00 on,
				// nothing starts.
				if( clockMinutes >= 7 * 60 && clockMinutes < 12 * 60 )
				{
					startUserMessage( 4, 101 );
					return true;
				}
				else if( clockMinutes >= 12 * 60 && clockMinutes < 16 * 60 )
				{
					startUserMessage( 4, 102 );
					return true;
				}
				else if( clockMinutes >= 19 * 60 && clockMinutes < 23 * 60 )
				{
					startUserMessage( 9, 102 );
					return true;
				}								
			}
			break;			
		case 2:
			{
				if( clockMinutes >= 8 * 60 && clockMinutes < 17 * 60 )
				{
					startUserMessage( 4, 201 );
					return true;
				}
				else if( clockMinutes >= 17 * 60 && clockMinutes < 20 * 60 )
				{
					startUserMessage( 6, 202 );
					return true;
				}				
				else if( clockMinutes >= 20 * 60 && clockMinutes < 24 * 60 )
				{
					startUserMessage( 9, 202 );
					return true;
				}
			}
			break;
		case 3:
			{
				if( clockMinutes >= 7 * 60 && clockMinutes < 17 * 60 )
				{
					startUserMessage( 4, 301 );
					return true;
				}
				else if( clockMinutes >= 17 * 60 && clockMinutes < 21 * 60 )
				{
					startUserMessage( 4, 302 );
					return true;
				}
				else if( clockMinutes >= 21 * 60 && clockMinutes < 24 * 60 )
				{
					// Returns true in this window even when circuitBlock4 or circuitVoiceChanger
					// suppresses message 9, 302.
					if(!gm.items.contains(GameManager.Item.circuitBlock4) &&
						!gm.day3Events.contains(GameManager.Day3Event.circuitVoiceChanger))
						startUserMessage( 9, 302 );
					return true;
				}				
			}
			break;
		case 4:
			{
				if( clockMinutes >= 8 * 60 && clockMinutes < 16 * 60 )
				{
					startUserMessage( 4, 401 );
					return true;
				}
				else if( clockMinutes >= 16 * 60 && clockMinutes < 17 * 60 )
				{
					startUserMessage( 6, 406 );
					return true;
				}				
				else if( clockMinutes >= 17 * 60 && clockMinutes < 22 * 60 )
				{
					startUserMessage( 4, 402 );
					return true;
				}
				else if( clockMinutes >= 22 * 60 && clockMinutes < 24 * 60 )
				{
					startUserMessage( 9, 402 );
					return true;
				}				
			}
			break;
		case 5:
			{
				// Nothing starts between 14:00 and 17:00 on day 5.
				if( clockMinutes >= 8 * 60 && clockMinutes < 14 * 60 )
				{
					startUserMessage( 4, 501 );
					return true;
				}
				else if( clockMinutes >= 17 * 60 && clockMinutes < 24 * 60 )
				{
					startUserMessage( 4, 502 );
					return true;
				}      				
			}
			break;
		case 6:
			{
				// 0 to 59 minutes, just after midnight, gives message 9, 601; from 11:00 on
				// nothing starts.
				if( clockMinutes >= 0 && clockMinutes < 1 * 60 )
				{
					startUserMessage( 9, 601 );
					return true;
				}
				if( clockMinutes >= 8 * 60 && clockMinutes < 11 * 60 )
				{
					startUserMessage( 4, 601 );
					return true;
				}
			}
			break;
		case 7:
			{
				// Day 7 covers 7:00 to midnight without a gap.
				if( clockMinutes >= 7 * 60 && clockMinutes < 16 * 60 )
				{
					startUserMessage( 4, 701 );
					return true;
				}
				else if( clockMinutes >= 16 * 60 && clockMinutes < 24 * 60 )
				{
					startUserMessage( 4, 702 );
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
		return "scene10_0";
	}

}
