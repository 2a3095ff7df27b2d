/*
 * A game scene whose reactions depend on the current day and on the event flags and items kept in
 * the GameManager singleton. On entry, checkPendingStory picks one story or one time-of-day user
 * message to start. Taps in one screen rectangle, item selections and the candy button start
 * stories, the circuit-block puzzle or the telephone activity. onStoryFinished then records the
 * matching flag and saves. On day 2 a repeating Timer, relayed through the Handler, waits for a
 * quarter-hour clock value before starting the telephone story, and it is cancelled when it fires,
 * when it is restarted and in onDestroy.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Day3Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.TelephoneActivity;

/**
 * changeBackground shows one of two backgrounds, so its kind is read only as zero or nonzero. The
 * base scene BGM plays only with the first one.
 */
public class Scene12_0 extends BaseSceneActivity {
	/**
	 * Non-null only while the day-2 wait for the telephone is running; every path that replaces or
	 * ends it cancels it first, so no second timer keeps polling.
	 */
	Timer timer = null;
	/**
	 * Bound to the looper of the thread that constructs the scene; timer ticks are posted through
	 * it so that onTelephoneTimer does not run on the Timer's own thread.
	 */
	Handler handler = new Handler();

	@Override
	public void changeBackground(int kind) {
		GameManager gm = GameManager.getInstance();
		if (kind == 0) {
			changeScene("scene12_0_0", 3.0f);
			super.playSceneBgm();
		}
		else {
			changeScene("scene12_0_1", 3.0f);
			gm.playBgm(this, 2, false);
		}
	}

	@Override
	public void onStoryFinished(int id) {
		super.onStoryFinished(id);

		GameManager gm = GameManager.getInstance();
		// Each case adds its flag and saves before any follow-up step starts, so the progress is
		// already stored if the player leaves the next screen.
		switch (id) {
		case 10901:
			gm.day1Events.add(Day1Event.enterShopping);
			gm.save();
			break;

		case 10904:
			gm.day1Events.add(Day1Event.clearCookie);
			gm.save();
			triggerCookie();
			break;

		case 30602:
			gm.day3Events.add(Day3Event.circuitVoiceChangerMes);
			gm.save();
			startTelephone(0);
			break;

		case 30603:
			gm.day3Events.add(Day3Event.callMayerMes);
			gm.day3Events.add(Day3Event.clear);
			// The mayor's schedule is taken from the inventory once the mayor call is done, in the
			// same save as the day-clear flags.
			gm.items.remove(Item.mayorSchedule);
			gm.save();
			startDayClear();
			break;

		case 60501:
			gm.day6Events.add(Day6Event.gotoShopping);
			gm.save();
			break;

		case 60502:
			gm.day6Events.add(Day6Event.angelaCipher);
			gm.save();
			// Goes through this class's onSelectItem, which has no day-6 case, so item 18 falls
			// through to the base handling.
			onSelectItem(18);
			break;

		case 60702:
			gm.day6Events.add(Day6Event.telephoneAngelaMes);
			gm.save();
			break;
		}
	}

	@Override
	public void onCandyClicked() {
		GameManager gm = GameManager.getInstance();
		// Hint 2050 is offered only between clearTelephon and clearTenkey, the same window in
		// which canShowCandy returns true.
		if (gm.getDay() == 2) {
			if (gm.day2Events.contains(Day2Event.clearTelephon) &&
			        !gm.day2Events.contains(Day2Event.clearTenkey)) {
				useCandyForHint(2050);
			}
		}
	}

	@Override
	public boolean onSelectItem(int id) {
		GameManager gm = GameManager.getInstance();

		int day = gm.getDay();
		if (day == 1) {
			// Item 1 is consumed, returning true, whenever the cookie is not cleared, even if
			// shopping was not entered and no story starts.
			if (id == 1 && !gm.day1Events.contains(Day1Event.clearCookie)) {
				if (gm.day1Events.contains(Day1Event.enterShopping) &&
				        !gm.day1Events.contains(Day1Event.clearCookie)) {
					startStory(10904);
				}
				return true;
			}
		}
		else if (day == 3 && id == 11) {
			if (gm.day3Events.contains(Day3Event.rememberBetsujin) &&
			        !gm.day3Events.contains(Day3Event.circuitVoiceChanger)) {
				if (gm.items.contains(Item.circuitBlock4)) {
					startCircuitBlock();
				}
				else {
					Toast.makeText(this, "回路ブロックが足りないようだ",
					        Toast.LENGTH_LONG).show();
				}
				return true;
			}
		}
		return super.onSelectItem(id);
	}

	@Override
	public boolean checkPendingStory() {
		// When the base reports a pending story, this returns false and none of the day checks
		// run.
		if (super.checkPendingStory()) {
			return false;
		}
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		int minutes = gm.getClockMinutes();

		// Within each day, flag-driven stories are checked before clock messages and the first
		// match returns, so at most one thing starts per call. Clock ranges are half-open: on day
		// 1, minute 1140 fails the first range and matches the second.
		switch (day) {
		case 1:
			if (gm.day1Events.contains(Day1Event.meetLeroy) &&
			        !gm.day1Events.contains(Day1Event.enterShopping)) {
				startStory(10901);
				return true;
			}
			// Once the cookie is cleared, this repeats on every entry until the Rope is held:
			// 10904 if the cookie is held, otherwise 10903.
			if (gm.day1Events.contains(Day1Event.clearCookie) &&
			        !gm.items.contains(Item.Rope)) {
				if (gm.items.contains(Item.cookie)) {
					startStory(10904);
				}
				else {
					startStory(10903);
				}
				return true;
			}
			if (!gm.items.contains(Item.Rope) && gm.items.contains(Item.cookie) &&
			        gm.day1Events.contains(Day1Event.clearCookie)) {
				startStory(10904);
				return true;
			}

			if (minutes >= 420 && minutes < 1140) {
				startUserMessage(7, 101);
				return true;
			}
			if (minutes >= 1140 && minutes < 1380) {
				startUserMessage(7, 102);
				return true;
			}
			break;

		case 2:
			// This branch does not return, so the clock message below it still shows on the same
			// entry. Every entry in the window between clearRadio and clearTelephon restarts the
			// wait.
			if (!gm.day2Events.contains(Day2Event.clearTelephon) &&
			        gm.day2Events.contains(Day2Event.clearRadio)) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				// poll the clock every second until the telephone rings
				timer = new Timer(true);
				timer.schedule(new TimerTask() {
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								onTelephoneTimer();
							}
						});
					}
				}, 0, 1000);
			}

			if (minutes >= 420 && minutes < 660) {
				startUserMessage(7, 201);
				return true;
			}
			if (minutes >= 660 && minutes < 1200) {
				startUserMessage(7, 202);
				return true;
			}
			if (minutes >= 1200 && minutes < 1380) {
				startUserMessage(7, 203);
				return true;
			}
			break;

		case 3:
			// Day 3 story checks follow the chain rememberBetsujin, then voice changer, then mayor
			// call, and each story fires only until its message flag is added in onStoryFinished.
			if (gm.day3Events.contains(Day3Event.rememberBetsujin) &&
			        !gm.day3Events.contains(Day3Event.circuitVoiceChanger)) {
				startStory(30601);
				return true;
			}
			if (gm.day3Events.contains(Day3Event.circuitVoiceChanger) &&
			        !gm.day3Events.contains(Day3Event.circuitVoiceChangerMes)) {
				startStory(30602);
				return true;
			}
			if (gm.day3Events.contains(Day3Event.callMayer) &&
			        !gm.day3Events.contains(Day3Event.callMayerMes)) {
				startStory(30603);
				return true;
			}
			if (minutes >= 420 && minutes < 720) {
				startUserMessage(7, 301);
				return true;
			}
			if (minutes >= 720 && minutes < 1140) {
				startUserMessage(7, 302);
				return true;
			}
			if (minutes >= 1140 && minutes < 1380) {
				startUserMessage(7, 303);
				return true;
			}
			break;

		case 4:
			if (minutes >= 420 && minutes < 840) {
				startUserMessage(7, 401);
				return true;
			}
			if (minutes >= 840 && minutes < 900) {
				// From minute 840 to 899, message 402 starts with first argument 6 instead of the
				// 7 that the later range uses.
				startUserMessage(6, 402);
				return true;
			}
			if (minutes >= 900 && minutes < 1380) {
				startUserMessage(7, 402);
				return true;
			}
			break;

		case 5:
			if (minutes >= 420 && minutes < 1380) {
				int story = 501;
				// Message 502 replaces 501 once circuitBlock5 is held or circuitSiren is recorded.
				if (gm.items.contains(Item.circuitBlock5) ||
				        gm.day5Events.contains(Day5Event.circuitSiren)) {
					story = 502;
				}
				startUserMessage(7, story);
				return true;
			}
			break;

		case 6:
			// The flags are checked from the latest stage back to the earliest, so the most
			// advanced pending story wins. Minutes 600 to 779 match no message, and the call falls
			// through to return false.
			if (gm.day6Events.contains(Day6Event.telephoneAngela) &&
			        !gm.day6Events.contains(Day6Event.telephoneAngelaMes)) {
				startStory(60702);
				return true;
			}
			if (gm.day6Events.contains(Day6Event.angelaMemo) &&
			        !gm.day6Events.contains(Day6Event.telephoneAngela)) {
				startStory(60701);
				return true;
			}
			if (gm.day6Events.contains(Day6Event.clearNatarie) &&
			        !gm.day6Events.contains(Day6Event.gotoShopping)) {
				startStory(60501);
				return true;
			}
			if (gm.day6Events.contains(Day6Event.meetMarcus) &&
			        !gm.day6Events.contains(Day6Event.clearNatarie)) {
				startStory(60301);
				return true;
			}

			if (minutes >= 420 && minutes < 480) {
				startUserMessage(7, 601);
				return true;
			}
			if (minutes >= 480 && minutes < 600) {
				startUserMessage(7, 602);
				return true;
			}
			if (minutes >= 780 && minutes < 1380) {
				startUserMessage(7, 604);
				return true;
			}
			break;

		case 7:
			if (minutes >= 420 && minutes < 960) {
				startUserMessage(7, 701);
				return true;
			}
			if (minutes >= 960 && minutes < 1440) {
				startUserMessage(7, 702);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y) {
		super.onSceneTouchDown(event, x, y);
		// Touch coordinates are divided by the scene scale before the hit test. With a scale of
		// 2.0, a tap at 900,800 becomes 450,400, which lies inside the box of x 397 to 618 and y
		// 302 to 699.
		x /= scale;
		y /= scale;

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		if (x > 396 && y > 301) {
			if (x < 619 && y < 700) {
				if (day == 2) {
					if (gm.day2Events.contains(Day2Event.clearTelephon)) {
						// After the telephone has rung, every tap in the box replays story 20802.
						startStory(20802);
					}
				}
				else if (day == 3) {
					if (gm.day3Events.contains(Day3Event.rememberBetsujin)
					        && !gm.day3Events.contains(Day3Event.circuitVoiceChanger)) {
						startStory(30601);
					}
					else {
						// Telephone stage 0 reopens on each tap until callMayer is recorded.
						if (gm.day3Events.contains(Day3Event.circuitVoiceChangerMes) &&
						        !gm.day3Events.contains(Day3Event.callMayer)) {
							startTelephone(0);
						}
					}
				}
				else if (day == 6) {
					// The first call uses telephone stage 1. After gotoShopping, a tap starts
					// story 60502 until angelaCipher is added.
					if (gm.day6Events.contains(Day6Event.angelaMemo) &&
					        !gm.day6Events.contains(Day6Event.telephoneAngela)) {
						startTelephone(1);
					}
					else if (gm.day6Events.contains(Day6Event.gotoShopping) &&
					        !gm.day6Events.contains(Day6Event.angelaCipher)) {
						startStory(60502);
					}
				}
			}
		}
	}

	@Override
	public void playSceneBgm() {
		GameManager gm = GameManager.getInstance();
		// On day 3, between rememberBetsujin and circuitVoiceChangerMes, BGM 6 plays instead of
		// the base scene BGM.
		if (gm.getDay() == 3) {
			if (gm.day3Events.contains(Day3Event.rememberBetsujin) &&
			        !gm.day3Events.contains(Day3Event.circuitVoiceChangerMes)) {
				gm.playBgm(this, 6, false);
				return;
			}
		}
		super.playSceneBgm();
	}

	@Override
	public void onDestroy() {
		// Cancelled here so that ticks stop being posted to a destroyed activity.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public String getSceneName() {
		return "scene12_0_0";
	}

	@Override
	public int getSceneNumber() {
		return 12000;
	}

	void triggerCookie() {
		GameManager gm = GameManager.getInstance();
		if (!gm.day1Events.contains(Day1Event.clearCookie)) {
			startStory(10904);
		}
	}

	void onTelephoneTimer() {
		GameManager gm = GameManager.getInstance();
		int minutes = gm.getClockMinutes();
		// The timer fires on the first tick where the minutes are a multiple of 15. For example,
		// 615 fires because 615 % 15 is 0, and 616 does not. clearTelephon is added before the
		// story starts, so checkPendingStory will not start the timer again.
		if ((minutes % 15) == 0) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			gm.day2Events.add(Day2Event.clearTelephon);
			gm.save();

			startStory(20801);
		}
	}

	void startTelephone(int stage) {
		Intent intent = new Intent(this, TelephoneActivity.class);
		// The stage extra selects the telephone puzzle: stage 0 is used on day 3 and stage 1 on
		// day 6.
		intent.putExtra("stage", stage);
		startActivity(intent);
	}

	@Override
	public boolean canShowCandy() {
		GameManager gm = GameManager.getInstance();
		if (gm.getDay() == 2 && gm.day2Events.contains(Day2Event.clearTelephon) &&
		        !gm.day2Events.contains(Day2Event.clearTenkey)) {
			return true;
		}
		return false;
	}
}
