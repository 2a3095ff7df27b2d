/*
 * Drives the story flow for scene 2000 across the seven in-game days, reading and writing progress
 * flags held by the GameManager singleton. checkPendingStory looks at the current day, the clock
 * and that day's event set, and picks at most one story or effect to start. When a story ends,
 * onStoryFinished records the matching event flag and saves, which changes what the next check
 * picks. Touches are scaled to image coordinates and open the radio puzzle or, on day 7, the
 * secret door and the next scene. canShowCandy and onCandyClicked share the same per-day
 * conditions for offering a hint.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Day3Event;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.PolyominoActivity;
import jp.fentara.oneweekgame002.puzzle.RadioActivity;

public class Scene02_0 extends BaseSceneActivity {

	@Override
	public void onStoryFinished(int storyId) {
		// The base handler runs first, then progress is recorded; each branch that adds flags
		// calls save right away, so the new state is stored before any follow-up day start, movie
		// or activity begins.
		super.onStoryFinished(storyId);
		
		GameManager gm = GameManager.getInstance();
		switch (storyId) {
				/* day1 */
		case 10101:
			// The first story of each day (ids ending in 0101) marks meetMarcus, saves, then calls
			// startDayStart; days 2 to 7 follow the same pattern.
			gm.day1Events.add(Day1Event.meetMarcus);
			gm.save();
			startDayStart();
			break;

		case 10301:
			gm.day1Events.add(Day1Event.meetLeroy);
			gm.save();
			break;

		case 10803:
			gm.day1Events.add(Day1Event.clearGuestroomMessage);
			gm.save();
			break;

		case 10804:
			// Story 10804 closes day 1 by setting both tuningRadio and clear, then calls
			// markExpired and startMovie; checkPendingStory relies on clear to run any movie or
			// day-clear step still pending later.
			gm.day1Events.add(Day1Event.tuningRadio);
			gm.day1Events.add(Day1Event.clear);
			gm.save();
			gm.markExpired();
			startMovie();
			break;

				/* day2 */
		case 20101:
			gm.day2Events.add(Day2Event.meetMarcus);
			gm.day2Events.add(Day2Event.listenRadio);
			// Day 2 opens by also marking listenRadio and removing the day-1 memo item from the
			// inventory.
			gm.items.remove(Item.day1Memo);
			gm.save();
			startDayStart();
			break;

		case 20501:
			gm.day2Events.add(Day2Event.clearRadioMes);
			gm.save();
			break;

				/* day3 */
		case 30101:
			gm.day3Events.add(Day3Event.meetMarcus);
			gm.save();
			startDayStart();
			break;

		case 30301:
			gm.day3Events.add(Day3Event.meeting);
			gm.save();
			break;

				/* day4 */
		case 40101:
			gm.day4Events.add(Day4Event.meetMarcus);
			gm.save();
			startDayStart();
			break;

				/* day5 */
		case 50101:
			gm.day5Events.add(Day5Event.meetMarcus);
			gm.save();
			startDayStart();
			break;

				/* day6 */
		case 60101:
			gm.day6Events.add(Day6Event.meetMarcus);
			gm.save();
			startDayStart();
			break;

				/* day7 */
		case 70101:
			gm.day7Events.add(Day7Event.meetMarcus);
			gm.save();
			// Story tweets for id 701 are loaded before the day-start sequence.
			gm.loadStoryTweets(701);
			startDayStart();
			break;

		case 70301:
			gm.day7Events.add(Day7Event.sawSecretbase);
			gm.save();
			break;

		case 70303:
			// Story 70303 records no flag; it only launches the polyomino puzzle at stage 1, and
			// the door counts as cleared here only once clearSecretDoor appears in day7Events.
			Intent i = new Intent(this, PolyominoActivity.class);
			i.putExtra("stage", 1);
			startActivity(i);
			break;

		case 70304:
			gm.day7Events.add(Day7Event.clearSecretDoorMes);
			gm.save();
			break;
		}
	}
	
	@Override
	public void onCandyClicked() {
		// A hint is requested only in the states where canShowCandy returns true (days 2, 3 and
		// 6); days 1, 4, 5 and 7 do nothing, so both methods must be changed together.
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		switch (day) {
		case 1:
			break;
		case 2:
			if (gm.items.contains(Item.sheet1) && gm.items.contains(Item.sheet2) && gm.items.contains(Item.sheet3)) {
				if (!gm.day2Events.contains(Day2Event.clearRadio)) {
					useCandyForHint(2040);
				}
			}
			break;
		case 3:
			if (gm.day3Events.contains(Day3Event.clearMapMes)) {
				if (!gm.day3Events.contains(Day3Event.rememberBetsujin)) {
					useCandyForHint(3050);
				}
			}
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			if (gm.day6Events.contains(Day6Event.telephoneAngela)) {
				if (!gm.day6Events.contains(Day6Event.clearBookshelf)) {
					useCandyForHint(6060);
				}
			}
			break;
		case 7:
			break;
		}
	}
	
	@Override
	public boolean checkPendingStory() {
		// When the base class reports a pending story, this returns false without checking
		// anything here.
		if (super.checkPendingStory()) {
			return false;
		}
		
		// storyId holds the chosen story for the shared startStory call at the end; branches that
		// start something themselves return early instead of breaking.
		int storyId = 0;
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		int clockMin = gm.getClockMinutes();
		switch (day) {
		case 1:
			// Story checks begin only once the clock value reaches 7 * 60 on day 1 and 8 * 60 on
			// the other days; earlier values return false.
			if (clockMin < 7 * 60) {
				return false;
			}

			// Branches are tried in order and the first match wins, so the movie, day-clear,
			// guest-room and radio states come before the plain progression chain; e.g. with
			// meetMarcus and clear set but not showMovie, the movie starts whatever the later
			// flags are.
			if (!gm.day1Events.contains(Day1Event.meetMarcus)) {
				storyId = 10101;
			} else if (gm.day1Events.contains(Day1Event.clear) && !gm.day1Events.contains(Day1Event.showMovie)) {
				startMovie();
				return true;
			} else if (gm.day1Events.contains(Day1Event.showMovie) && !gm.day1Events.contains(Day1Event.showDayClear)) {
				startDayClear();
				return true;
			} else if (gm.day1Events.contains(Day1Event.meetEsmond) && !gm.day1Events.contains(Day1Event.meetLeroy)) {
				storyId = 10301;
			} else if (gm.day1Events.contains(Day1Event.clearGuestroom) && !gm.day1Events.contains(Day1Event.clearGuestroomMessage)) {
				storyId = 10803;
			} else if (gm.day1Events.contains(Day1Event.clearGuestroomMessage) && !gm.day1Events.contains(Day1Event.tuningRadio)) {
				// radioNumber 937 picks the radio-tuning story 10804; any other value gets 10107.
				storyId = (gm.radioNumber == 937) ? 10804 : 10107;
				startStory(storyId);
				return true;
			} else if (gm.day1Events.contains(Day1Event.meetMarcus) && !gm.day1Events.contains(Day1Event.meetEsmond)) {
				storyId = 10102;
			} else if (gm.day1Events.contains(Day1Event.meetLeroy) && !gm.day1Events.contains(Day1Event.comeMantion)) {
				storyId = 10103;
			} else if (gm.day1Events.contains(Day1Event.comeMantion) && !gm.day1Events.contains(Day1Event.enterShopping)) {
				storyId = 10104;
			} else if (gm.day1Events.contains(Day1Event.enterShopping) && !gm.day1Events.contains(Day1Event.clearCookie)) {
				storyId = 10105;
			} else if (gm.day1Events.contains(Day1Event.clearCookie) && !gm.day1Events.contains(Day1Event.enterMantion)) {
				storyId = 10106;
			} else {
				return false;
			}
			break;
		case 2:
			if (clockMin < 8 * 60) {
				return false;
			}
			
			if (!gm.day2Events.contains(Day2Event.meetMarcus)) {
				storyId = 20101;
			} else if (gm.radioNumber == 937 && (!gm.items.contains(Item.sheet1) || !gm.items.contains(Item.sheet2) || !gm.items.contains(Item.sheet3)) 
					&& !gm.day2Events.contains(Day2Event.clearRadio)) {
				storyId = 20102;
				startStory(storyId);
				return true;
			} else if (gm.day2Events.contains(Day2Event.clearRadio) && !gm.day2Events.contains(Day2Event.clearRadioMes)) {
				storyId = 20501;
			} else if (gm.day2Events.contains(Day2Event.listenRadio) && !gm.day2Events.contains(Day2Event.clearRadio)) {
				storyId = 20102;
				startStory(storyId);
				return true;
			} else if (gm.day2Events.contains(Day2Event.clearRadio) 
					&& (!gm.day2Events.contains(Day2Event.clearClock) || !gm.day2Events.contains(Day2Event.clearTelephon) || !gm.day2Events.contains(Day2Event.clearRoom))) {
				storyId = 20103;
			} else if (gm.day2Events.contains(Day2Event.clearTelephon) && !gm.day2Events.contains(Day2Event.clearTenkey)) {
				storyId = 20104;
			} else if (gm.day2Events.contains(Day2Event.circuitManualMes) && !gm.day2Events.contains(Day2Event.clearBoard)) {
				storyId = 20105;
			} else {
				return false;
			}
			break;
		case 3:
			if (clockMin < 8 * 60) {
				return false;
			}
			
			if (!gm.day3Events.contains(Day3Event.meetMarcus)) {
				storyId = 30101;
			} else if (gm.day3Events.contains(Day3Event.talkMayor) && !gm.day3Events.contains(Day3Event.meeting)) {
				storyId = 30301;
			} else if (gm.day3Events.contains(Day3Event.meetMarcus) && !gm.day3Events.contains(Day3Event.talkMayor)) {
				storyId = 30102;
			} else if (gm.day3Events.contains(Day3Event.meeting) && !gm.day3Events.contains(Day3Event.lookMemo)) {
				storyId = 30103;
			} else if (gm.day3Events.contains(Day3Event.clearMapMes) && !gm.day3Events.contains(Day3Event.rememberBetsujin)) {
				// The remember animation starts first, and story 30105 follows through the shared
				// call after the switch.
				startRememberAnim();
				storyId = 30105;
			} else if (gm.day3Events.contains(Day3Event.rememberBetsujin) && !gm.day3Events.contains(Day3Event.circuitVoiceChanger)) {
				storyId = 30106;
			} else {
				return false;
			}
			break;
		case 4:
			if (clockMin < 8 * 60) {
				return false;
			}
			
			if (!gm.day4Events.contains(Day4Event.meetMarcus)) {
				storyId = 40101;
			} else if (gm.day4Events.contains(Day4Event.meetMarcus) && !gm.day4Events.contains(Day4Event.comeSchool)) {
				storyId = 40102;
			} else if (gm.day4Events.contains(Day4Event.comeSchool) && !gm.day4Events.contains(Day4Event.enterYashiki)) {
				storyId = 40103;
			} else if (gm.day4Events.contains(Day4Event.examineMystery) && !gm.day4Events.contains(Day4Event.rememberWarent)) {
				storyId = 40104;
			} else if (gm.day4Events.contains(Day4Event.rememberWarent) && !gm.day4Events.contains(Day4Event.clear)) {
				storyId = 40105;
			} else {
				return false;
			}
			break;
		case 5:
			if (clockMin < 8 * 60) {
				return false;
			}
			
			if (!gm.day5Events.contains(Day5Event.meetMarcus)) {
				storyId = 50101;
			} else if (gm.day5Events.contains(Day5Event.meetMarcus) && !gm.day5Events.contains(Day5Event.comeJyosui)) {
				storyId = 50102;
			} else if (gm.day5Events.contains(Day5Event.comeJyosui) && !gm.day5Events.contains(Day5Event.meetWarrent)) {
				storyId = 50103;
			} else if (gm.day5Events.contains(Day5Event.meetWarrent) && !gm.day5Events.contains(Day5Event.findBook)) {
				storyId = 50104;
			} else if (gm.day5Events.contains(Day5Event.findBook) && !gm.day5Events.contains(Day5Event.clearWarehouse)) {
				storyId = 50105;
			} else if (gm.day5Events.contains(Day5Event.enterWarehouse) && !gm.day5Events.contains(Day5Event.clearWaterPlant)) {
				// Both stories are started here directly: 50107 when the blueprint item is
				// missing, 50106 when it is held.
				if (!gm.items.contains(Item.bluePrint)) {
					storyId = 50107;
				} else {
					storyId = 50106;
				}
				startStory(storyId);
				return true;
			} else {
				return false;
			}
			break;
		case 6:
			if (clockMin < 8 * 60) {
				return false;
			}
			
			if (!gm.day6Events.contains(Day6Event.meetMarcus)) {
				storyId = 60101;
			} else if (gm.day6Events.contains(Day6Event.meetMarcus) && !gm.day6Events.contains(Day6Event.clearNatarie)) {
				storyId = 60102;
			} else if (gm.day6Events.contains(Day6Event.clearNatarie) && !gm.day6Events.contains(Day6Event.gotoShopping)) {
				storyId = 60103;
			} else if (gm.day6Events.contains(Day6Event.angelaMemo) && !gm.day6Events.contains(Day6Event.telephoneAngela)) {
				storyId = 60104;
			} else if (gm.day6Events.contains(Day6Event.telephoneAngela) && !gm.day6Events.contains(Day6Event.clearBookshelf)) {
				storyId = 60105;
			} else {
				return false;
			}
			break;
		case 7:
			if (clockMin < 8 * 60) {
				return false;
			}
			
			if (!gm.day7Events.contains(Day7Event.meetMarcus)) {
				storyId = 70101;
			} else if (gm.day7Events.contains(Day7Event.enterNumberMes) && !gm.day7Events.contains(Day7Event.sawSecretbase)) {
				startStory(70301);
				return false;
			} else if (gm.day7Events.contains(Day7Event.clearSecretDoor) && !gm.day7Events.contains(Day7Event.clearSecretDoorMes)) {
				storyId = 70304;
				// Plays sound effect 6 and switches to the scene02_0_2 image, the name
				// getSceneName returns once clearSecretDoor is set, passing 3.0f; story 70304 then
				// starts through the shared call below.
				gm.playSe(this, 6);
				changeScene("scene02_0_2", 3.0f);
			} else if (gm.day7Events.contains(Day7Event.meetMarcus) && !gm.day7Events.contains(Day7Event.findBomb)) {
				storyId = 70102;
			} else if (gm.day7Events.contains(Day7Event.enterUnderPath) && !gm.day7Events.contains(Day7Event.enterMantion)) {
				storyId = 70103;
			} else if (gm.day7Events.contains(Day7Event.sawPicture) && !gm.day7Events.contains(Day7Event.gameClear)) {
				storyId = 70104;
			} else {
				return false;
			}
			break;
		default:
			return false;
		}
		
		
		startStory(storyId);
		return true;
	}
	
	@Override
	public void onSceneTouchDown(MotionEvent event, int sx, int sy) {
		super.onSceneTouchDown(event, sx, sy);

		// Compound division by the float field scale converts screen pixels to scene-image
		// coordinates and truncates back to int; e.g. with scale 1.5 a touch at x 900 becomes 600.
		sx /= scale;
		sy /= scale;
		
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// Day 7 handles only the door rectangle, and only after sawSecretbase: before
		// clearSecretDoor it starts story 70303, after clearSecretDoorMes it moves to Scene02_1;
		// the return keeps the radio area inactive on day 7.
		if (day == 7) {
			if (gm.day7Events.contains(GameManager.Day7Event.sawSecretbase)) {
				if (sx > 204 && sy > 472 && sx < 565 && sy < 652) {
					if (!gm.day7Events.contains(GameManager.Day7Event.clearSecretDoor)) {
						startStory(70303);
					} else if (gm.day7Events.contains(GameManager.Day7Event.clearSecretDoorMes)) {
						mapActivity.startScene(Scene02_1.class);
					}
				}
			}
			return;
		}
		
		// The radio area bounds are exclusive, so touches exactly on its edges (x 577 or 753, y
		// 620 or 750) are ignored.
		if (sx > 577 && sy > 620 && sx < 753 && sy < 750) {
			if (day == 1) {
				if (gm.items.contains(Item.day1Memo) && !gm.day1Events.contains(Day1Event.tuningRadio)) {
					startRadioActivity();
				}
			} else if (day == 2) {
				// Day 2 opens the radio before listenRadio is set, or afterwards only while the
				// radio is not cleared and all three sheets are held.
				if (!gm.day2Events.contains(Day2Event.listenRadio) || (!gm.day2Events.contains(Day2Event.clearRadio)
							&& gm.items.contains(Item.sheet1) && gm.items.contains(Item.sheet2) && gm.items.contains(Item.sheet3)))	 {
					startRadioActivity();
				}
			}
		}
	}

	@Override
	public String getSceneName() {
		GameManager gm = GameManager.getInstance();
		// Picks the background image: on day 7 after enterNumberMes it is scene02_0_1 until
		// clearSecretDoor, then scene02_0_2; every other state uses scene02_0_0.
		if (gm.getDay() == 7 && gm.day7Events.contains(GameManager.Day7Event.enterNumberMes)) {
			if (!gm.day7Events.contains(GameManager.Day7Event.clearSecretDoor)) {
				return "scene02_0_1";
			} else {
				return "scene02_0_2";
			}
		} else {
			return "scene02_0_0";
		}
	}

	@Override
	public int getSceneNumber() {
		return 2000;
	}

	/**
	 * Opens the radio puzzle with no extras and no result request.
	 */
	void startRadioActivity() {
		Intent i = new Intent(this, RadioActivity.class);
		startActivity(i);
	}

	@Override
	public boolean canShowCandy() {
		// Returns true in exactly the states where onCandyClicked asks for a hint: day 2 with all
		// three sheets and no clearRadio, day 3 with clearMapMes and no rememberBetsujin, day 6
		// with telephoneAngela and no clearBookshelf.
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		switch (day) {
		case 1:
			return false;
		case 2:
			if (gm.items.contains(Item.sheet1) && gm.items.contains(Item.sheet2) && gm.items.contains(Item.sheet3)) {
				if (!gm.day2Events.contains(GameManager.Day2Event.clearRadio)) {
					return true;
				}
			}
			return false;
		case 3:
			if (gm.day3Events.contains(GameManager.Day3Event.clearMapMes)) {
				if (!gm.day3Events.contains(GameManager.Day3Event.rememberBetsujin)) {
					return true;
				}
			}
			return false;
		case 4:
			return false;
		case 5:
			return false;
		case 6:
			if (gm.day6Events.contains(GameManager.Day6Event.telephoneAngela)) {
				if (!gm.day6Events.contains(GameManager.Day6Event.clearBookshelf)) {
					return true;
				}
			}
			return false;
		case 7:
			return false;
		}
		
		// Reached for any day outside 1 to 7.
		return false;
	}	
}
