/*
 * Each test plays one game day end to end under Robolectric. Host.startGame returns the
 * GameManager, and Scenes.openTabs stores the tab host in tabs. Map points are then entered,
 * stories played, items chosen and puzzles solved with taps in design units scaled by Play.px or
 * toPx. The steps share one open scene, so each call expects the scene the previous step left and
 * the order cannot change. Each day ends by checking that DayClearActivity started, that the day's
 * clear event is set, and what the exact item set is.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Calendar;
import java.util.EnumSet;

import app.puzzle.KeypadScene;
import app.puzzle.LightGridView;
import app.puzzle.PolyominoBoardView;

import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.CircuitBlockActivity;
import jp.fentara.oneweekgame002.puzzle.CircuitBlockTest;
import jp.fentara.oneweekgame002.puzzle.CylinderPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.DoorDiningActivity;
import jp.fentara.oneweekgame002.puzzle.LightBoxActivity;
import jp.fentara.oneweekgame002.puzzle.Play;
import jp.fentara.oneweekgame002.puzzle.PolyominoActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.RadioActivity;
import jp.fentara.oneweekgame002.puzzle.TenkeyActivity;
import jp.fentara.oneweekgame002.puzzle.TiltBlockActivity;
import jp.fentara.oneweekgame002.scene.BaseSceneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import puzzleviews.CylinderView;

/**
 * Days 1 and 2 played from their start to their clear screen along one route (wt9-route), every
 * story met checked for messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.RealParent.class, Host.RealGroup.class, Host.RealTabs.class, Host.RealTabHost.class,
		Host.RealTabSpec.class })
public class Day1To2Test {
	// These are the map positions the PointSource subclasses pass; MANSION (100, 150) is
	// MapPoint01 and HOME (250, 450) is MapPoint02.
	static final int[] HOME = { 250, 450 }, MANSION = { 100, 150 }, POINT05 = { 700, 150 }, STATION = { 1000, 150 },
			SHOP = { 1750, 450 }, POINT03 = { 400, 150 }, POINT06 = { 850, 450 }, POINT08 = { 1150, 450 };

	// Scenes.openTabs sets this at the start of each test, and enter, play and back all read it.
	private ActivityController<TabHostActivity> tabs;

	/** Opens the map point and plays the stories the scene starts on entry. */
	private BaseSceneActivity enter(int[] point, int... stories) {
		Scenes.openPoint(tabs, point[0], point[1]);
		return play(stories);
	}

	/** Plays the stories the open scene shows now, one after the other. */
	private BaseSceneActivity play(int... stories) {
		// The scene is looked up again for each id, so a story that opens another scene hands the
		// following ids to that scene.
		for (int story : stories) {
			Scenes.playStory(Scenes.scene(tabs), story);
		}
		return Scenes.scene(tabs);
	}

	private void back() {
		Scenes.click(tabs, R.id.back_btn);
	}

	private static String started() {
		Intent next = Scenes.nextStarted();
		// Returns null when no activity start is queued.
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The puzzle the scene opened, as the host starts it. */
	private static <T extends PuzzleActivity> T puzzle(Class<T> type) {
		Intent next = Scenes.nextStarted();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// The stage number comes from the intent and defaults to -1 when the extra is absent.
		return Play.open(type, next.getIntExtra("stage", -1));
	}

	/** Turns the radio's three dials: the hundreds down once if asked, then tens and ones up. */
	private static RadioActivity tuneRadio(boolean hundredsDown, int... ups) {
		RadioActivity radio = puzzle(RadioActivity.class);
		// The single downward tap is in the lower row at 625; every other tap is in the upper row
		// at 325.
		if (hundredsDown) Play.tap(radio.boardImageView, Play.px(radio, 243), Play.px(radio, 625));
		int[] columns = { 243, 387, 526 };
		// ups needs one count per column, hundreds first, so (false, 6, 2, 3) taps the columns 6,
		// 2 and 3 times.
		for (int d = 0; d < 3; d++) {
			for (int i = 0; i < ups[d]; i++) {
				Play.tap(radio.boardImageView, Play.px(radio, columns[d]), Play.px(radio, 325));
			}
		}
		// The button is read from the activity's radioButton field by reflection.
		Play.press((View) ReflectionHelpers.getField(radio, "radioButton"));
		return radio;
	}

	/** Pins hh:30 early in a wall-clock minute, so a scene polling for minute 30 meets it. */
	private static void pinHalfPast(int hour) throws InterruptedException {
		while (Calendar.getInstance().get(Calendar.SECOND) > 40) Thread.sleep(200);
		// The loop above waits out seconds past 40 in 200 ms steps, so at least 19 seconds of the
		// minute remain after the pin.
		Host.pinHour(hour);
	}

	private static void idleFor(int seconds) {
		// Delayed tasks on the paused main looper run only when its clock is advanced like this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void day1PlaysFromTheStartToTheClearScreen() throws Exception {
		GameManager game = Host.startGame(15);
		tabs = Scenes.openTabs();

		enter(HOME, 10101);
		// Story 10101 opens the day-start screen, and leaveAndReturn comes back so that 10102 can
		// play.
		assertEquals(DayStartActivity.class.getName(), started());
		Scenes.leaveAndReturn(tabs);
		play(10102);
		back();
		enter(POINT05, 10201);
		back();
		enter(HOME, 10301);
		back();
		enter(MANSION, 10302);
		back();
		enter(SHOP, 10901);
		back();

		// 駅: 思い出す 1080 → クッキー
		BaseSceneActivity scene = enter(STATION, 11001);
		Scenes.remember(tabs, 1080);
		play(11002);
		assertTrue(game.items.contains(Item.cookie));
		back();
		enter(SHOP);
		Scenes.choose(tabs, "クッキー");
		play(10904);
		back();

		// 屋敷へロープで入る → 客室のメモ → 広間
		enter(MANSION);
		Scenes.choose(tabs, "ロープ");
		play(10305);
		Scenes.answerYes();
		play(10307, 10308, 10309);
		scene = Scenes.scene(tabs);
		Scenes.tapScene(scene, 431, 746);
		play(10310);
		back();
		play(10311);

		// 書斎: 7回のタップ
		Scenes.tapScene(Scenes.scene(tabs), 657, 550);
		// Seven taps at one spot finish the study quiz, which is confirmed by QuizClearActivity
		// starting.
		for (int i = 0; i < 7; i++) Scenes.tapScene(Scenes.scene(tabs), 250, 600);
		assertEquals(QuizClearActivity.class.getName(), started());
		Scenes.leaveAndReturn(tabs);
		play(10702);
		back();

		// 食堂: 扉のダイヤルを 1225 に
		Scenes.tapScene(Scenes.scene(tabs), 205, 550);
		Scenes.tapScene(Scenes.scene(tabs), 551, 437);
		DoorDiningActivity door = puzzle(DoorDiningActivity.class);
		int[] dial = { 1, 2, 2, 5 };
		for (int d = 0; d < 4; d++) {
			// Digit d is tapped dial[d] times at x = 116 + 178 * d, so the last digit, at 650,
			// gets five taps.
			for (int i = 0; i < dial[d]; i++) Play.tap(door.boardImageView, Play.px(door, 116 + 178 * d), Play.px(door, 292));
		}
		Play.press((View) ReflectionHelpers.getField(door, "okButton"));
		// The dining door must report clear code 1001.
		Play.assertCleared(door, 1001);
		Scenes.leaveAndReturn(tabs);
		play(10501);
		back();

		// 二階: 傾ける迷路
		Scenes.tapScene(Scenes.scene(tabs), 657, 190);
		Scenes.tapScene(play(10601), 549, 690);
		play(10602);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered before TiltBlockActivity opens, so it is already present
		// when the activity starts.
		shadowOf(sensors).addSensor(accelerometer);
		TiltBlockActivity tilt = puzzle(TiltBlockActivity.class);
		for (float[] t : new float[][] { { -5, 0 }, { 0, -5 }, { 5, 0 }, { 0, -5 }, { -5, 0 }, { 0, 5 }, { -5, 0 }, { 0, -5 }, { 5, 0 } }) {
			// Each pair is an x, y tilt with z at 9.8, and Play.settle runs after each of the nine
			// events before the next is sent.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { t[0], t[1], 9.8f }).build());
			Play.settle();
		}
		Play.assertCleared(tilt, 1000);
		Scenes.leaveAndReturn(tabs);
		play(10603, 10604);
		back();

		// 広間のスイッチ
		Scenes.tapScene(Scenes.scene(tabs), 481, 460);
		play(10704);
		Scenes.tapScene(Scenes.scene(tabs), 400, 500);

		// 客室の長押し → 3秒のフェードの後、出口から家へ
		scene = Scenes.scene(tabs);
		Scenes.tapScene(scene, 338, 550);
		play(10801);
		scene = Scenes.scene(tabs);
		// Touch takes raw pixels, so design units are multiplied by scene.scale. The finger stays
		// down until clearGuestroom is recorded and then lifts.
		Scenes.touch(scene.sceneLayout, MotionEvent.ACTION_DOWN, 509 * scene.scale, 423 * scene.scale);
		Player.waitUntil(() -> game.day1Events.contains(Day1Event.clearGuestroom));
		Scenes.touch(scene.sceneLayout, MotionEvent.ACTION_UP, 509 * scene.scale, 423 * scene.scale);
		play(10802);
		// This lets the three-second fade run out on the paused looper before the exit tap.
		idleFor(3);
		Scenes.tapScene(scene, 57, 560);
		idleFor(5);
		play(10803);

		// ラジオを 937 に合わせる
		Scenes.tapScene(Scenes.scene(tabs), 665, 685);
		RadioActivity radio = tuneRadio(true, 0, 3, 7);
		// The radio is checked by finishing rather than by assertCleared.
		assertTrue(radio.isFinishing());
		Scenes.leaveAndReturn(tabs);
		play(10804);
		assertTrue(game.isExpired);

		// オープニングの動画 → 一日の終わり
		Intent movie = Scenes.nextStarted();
		assertEquals(MovieActivity.class.getName(), movie.getComponent().getClassName());
		MovieActivity player = Robolectric.buildActivity(MovieActivity.class, movie).setup().get();
		// Playback end is simulated by calling the video view's completion listener directly.
		shadowOf((VideoView) player.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
		Scenes.leaveAndReturn(tabs);
		assertEquals(DayClearActivity.class.getName(), started());
		assertTrue(game.day1Events.contains(Day1Event.clear));
		// This is EnumSet equality, so day 1 must end holding day1Memo and nothing else.
		assertEquals(EnumSet.of(Item.day1Memo), game.items);
	}

	@Test
	public void day2PlaysFromItsStartersToTheClearScreen() throws Exception {
		GameManager game = Host.startGame(15);
		Host.buyFullVersion();
		game.setDay(2);
		tabs = Scenes.openTabs();

		enter(HOME, 20101);
		assertEquals(DayStartActivity.class.getName(), started());
		Scenes.leaveAndReturn(tabs);
		play(20102);
		back();

		// 地点5: ポリオミノ → 紙片1
		enter(POINT05, 20201);
		PolyominoActivity poly = puzzle(PolyominoActivity.class);
		PolyominoBoardView board = (PolyominoBoardView) poly.boardView;
		// Cell size of the board's 9 by 6 grid.
		float cw = board.boardSize.x / 9f, ch = board.boardSize.y / 6f;
		// Each row holds a piece's design x and y, the grabbed cell's column and row in it, and
		// the target column and row. For example, {20, 200, 2, 0, 5, 0} grabs at fromDesign(20) +
		// 2.5 cw and drops at board column 7, origin.x + 7.5 cw.
		for (int[] m : new int[][] { { 137, 320, 0, 0, 0, 0 }, { 20, 200, 2, 0, 5, 0 }, { 20, 308, 0, 0, 0, 2 },
				{ 30, 193, 0, 0, 4, 2 }, { 137, 212, 0, 0, 2, 3 } }) {
			Play.drag(board, board.fromDesign(m[0]) + (int) (cw * (m[2] + 0.5f)), board.fromDesign(m[1]) + (int) (ch * (m[3] + 0.5f)),
					board.origin.x + (int) (cw * (m[4] + m[2] + 0.5f)), board.origin.y + (int) (ch * (m[5] + m[3] + 0.5f)));
		}
		// The returned manager is the one later checks use.
		game = Play.assertCleared(poly, 2000);
		Scenes.leaveAndReturn(tabs);
		play(20202);
		back();

		// 地点6: 思い出す 2045 → シリンダー → 紙片2
		enter(POINT06, 20301);
		Scenes.remember(tabs, 2045);
		play(20302);
		CylinderPuzzleActivity cylinder = puzzle(CylinderPuzzleActivity.class);
		CylinderView rings = (CylinderView) cylinder.boardView;
		// The tap counts equal CylinderView.solution, since each tap turns a ring one letter.
		int[] turns = { 2, 1, 3 };
		for (int r = 0; r < 3; r++) {
			for (int i = 0; i < turns[r]; i++) {
				Play.tap(rings, rings.origin.x + rings.toPx(180) * r + rings.windowSize.x / 2, rings.origin.y + rings.windowSize.y / 2);
				// Settling after each tap lets the turn end, since presses are ignored while the
				// view is locked.
				Play.settle();
			}
		}
		game = Play.assertCleared(cylinder, 2001);
		Scenes.leaveAndReturn(tabs);
		play(20303);
		back();

		// 駅: ライトボックス → 紙片3
		Scenes.tapScene(enter(STATION, 20401), 65, 627);
		play(20402);
		LightBoxActivity light = puzzle(LightBoxActivity.class);
		LightGridView grid = (LightGridView) light.boardView;
		// Tiles are numbered row by row on a 3 by 5 grid, so tile 13 is column 0, row 4 and tile
		// 12 is column 2, row 3.
		for (int tile : new int[] { 1, 2, 4, 5, 12, 13 }) {
			Play.tap(grid, grid.origin.x + grid.cellArea.x / 3f * ((tile - 1) % 3 + 0.5f),
					grid.origin.y + grid.cellArea.y / 5f * ((tile - 1) / 3 + 0.5f));
		}
		game = Play.assertCleared(light, 2002);
		Scenes.leaveAndReturn(tabs);
		play(20403);
		back();

		// 家: ラジオを 623 に
		Scenes.tapScene(enter(HOME, 20102), 665, 685);
		game = Play.assertCleared(tuneRadio(false, 6, 2, 3), 2003);
		Scenes.leaveAndReturn(tabs);
		play(20501);
		back();

		// 屋敷: 時計 (毎時30分～34分) → 回路ブロック1、二階の明かり → 回路ブロック2
		pinHalfPast(15);
		Scenes.tapScene(enter(MANSION), 404, 580);
		Scenes.tapScene(Scenes.scene(tabs), 477, 170);
		// 20601 の途中で時計の1秒ごとの確認が 20603 に替えることもある
		if (Scenes.scene(tabs).storyId == 20601) play(20601);
		play(20603);
		back();
		Scenes.tapScene(Scenes.scene(tabs), 657, 190);
		Scenes.tapScene(play(20701), 246, 740);
		play(20702);
		while (Scenes.scene(tabs) != null) back();

		// 店: 30分ちょうどに電話が鳴る → 数式のメモ
		pinHalfPast(15);
		// The phone story starts on its own, so the test waits for storyId 20801 before playing
		// it.
		BaseSceneActivity shop = enter(SHOP);
		Player.waitUntil(() -> shop.storyId == 20801);
		play(20801);
		back();

		// 地点8: テンキー → 回路ブロック3、回路基板、説明書
		Scenes.tapScene(enter(POINT08, 20901), 580, 383);
		TenkeyActivity tenkey = puzzle(TenkeyActivity.class);
		KeypadScene keypad = (KeypadScene) tenkey.boardView;
		// Keys run down the columns from the right: key k is column 2 - (k - 1) / 3, row (k - 1) %
		// 3. That puts key 8 at column 0, row 1, and toPx(60) aims inside the cell.
		for (int key : new int[] { 8, 4, 1, 7, 3, 5, 6, 2, 9 }) {
			Play.tap(keypad, keypad.origin.x + keypad.boardSize.x / 3f * (2 - (key - 1) / 3) + keypad.toPx(60),
					keypad.origin.y + keypad.boardSize.y / 3f * ((key - 1) % 3) + keypad.toPx(60));
		}
		// A tap 447 and 655 design units from the image origin, outside the key grid, after the
		// nine keys.
		Play.tap(keypad, tenkey.getImageOrigin().x + keypad.toPx(327 + 120), tenkey.getImageOrigin().y + keypad.toPx(615 + 40));
		game = Play.assertCleared(tenkey, 2004);
		Scenes.leaveAndReturn(tabs);
		Scenes.tapScene(play(20902), 155, 495);
		play(20903);
		Scenes.choose(tabs, "説明書");
		play(20904);
		while (Scenes.scene(tabs) != null) back();

		// 地点3: 思い出す 2033 → 回路基板 → 一日の終わり
		enter(POINT03, 21001);
		Scenes.remember(tabs, 2033);
		play(21002, 21003, 21004);
		assertEquals(CircuitBlockActivity.class.getName(), started());
		// The circuit board is solved through CircuitBlockTest's helper instead of taps, and its
		// activity must report clear code 2005.
		CircuitBlockTest circuit = new CircuitBlockTest();
		circuit.open(0);
		circuit.place(10, 0, 0, 3);
		circuit.place(11, 3, 4, 2);
		circuit.place(12, 1, 3, 5);
		circuit.place(20, 0, 4, 8);
		circuit.place(21, 0, 1, 4);
		circuit.pressButton();
		game = Play.assertCleared(circuit.activity, 2005);
		Scenes.leaveAndReturn(tabs);
		play(21006);
		assertEquals(DayClearActivity.class.getName(), started());
		assertTrue(game.day2Events.contains(Day2Event.clear));
		// Day 2 must end holding exactly the rope, the circuit board and the manual.
		assertEquals(EnumSet.of(Item.Rope, Item.circuitBoard, Item.manual), game.items);
	}
}
