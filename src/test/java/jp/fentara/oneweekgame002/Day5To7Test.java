/*
 * Plays days 5, 6 and 7 end to end under Robolectric. Each test restarts at a chosen day and hour
 * through start, then mixes map points, scene taps, records-tab recalls and item choices with
 * play, which taps through every story that follows and returns their ids in order. No puzzle is
 * solved here: clear takes the intent the scene started, checks its stage extra, builds that
 * activity and calls onStageClear directly, then comes back to the tabs. Every helper uses the
 * shared tabs field, so start must run first in each test. Each test checks the clear event that
 * was recorded and compares the held items with an exact set.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.BombPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.ButtonPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.CircuitBlockActivity;
import jp.fentara.oneweekgame002.puzzle.MatchingPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PolyominoActivity;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.RotationPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.SlidePuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.TelephoneActivity;
import jp.fentara.oneweekgame002.puzzle.WarehousePuzzleActivity;
import jp.fentara.oneweekgame002.scene.BaseSceneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Days 5 to 7 played from their start (the settings tab's restart from a day) to the day's clear:
 * one route each through the map, the scenes, the records tab, the items and each puzzle's clear.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.RealParent.class, Host.RealGroup.class, Host.RealTabs.class, Host.RealTabHost.class,
		Host.RealTabSpec.class })
public class Day5To7Test {

	// Set by start and used by scene, tap, back and clear, so it is null until start has run.
	private ActivityController<TabHostActivity> tabs;

	/** Restart from the day at the pinned hour, then the tabs on the map. */
	private GameManager start(int day, int hour) throws Exception {
		GameManager game = Host.startGame(hour);
		Host.buyFullVersion();
		// The day is set only after the game has started at the pinned hour and the full version
		// is bought; waitForGame then lets the game settle before the tabs are built on its state.
		game.setDay(day);
		Host.waitForGame();
		tabs = Scenes.openTabs();
		return game;
	}

	private BaseSceneActivity scene() {
		return Scenes.scene(tabs);
	}

	/**
	 * Plays the stories that run one after another from here; each one had messages to show.
	 * Returns their ids (user parts by part id).
	 */
	private List<Integer> play() {
		List<Integer> ids = new ArrayList<Integer>();
		// Keeps going while the current scene has an active story, because finishing one story can
		// start the next: one call can return a chain such as 50404, 50405, 50406. It stops when
		// there is no scene or no active story; an empty list then fails the caller's assertEquals
		// against the expected ids.
		for (BaseSceneActivity s = scene(); s != null && s.isStoryActive(); s = scene()) {
			// A storyId of -1 means a user part is running, so its userStoryId is recorded in
			// place of the story id.
			int id = s.storyId != -1 ? s.storyId : s.userStoryId;
			// A story with no messages fails here, and the message names its id.
			assertTrue("story " + id + " is empty", s.messageCount > 0);
			ids.add(id);
			Scenes.finishStory(s);
		}
		return ids;
	}

	private void tap(int x, int y) {
		Scenes.tapScene(scene(), x, y);
	}

	private void back() {
		Scenes.click(tabs, R.id.back_btn);
	}

	/** The next screen started of this type (screens started on the way, such as the day start, are passed). */
	private static Intent started(Class<?> type) {
		// Drains started intents in order and drops every one before the match, such as the day
		// start or clear screens, so a later call cannot find them. Once the queue is empty it
		// fails with the type's name.
		for (Intent i = Scenes.nextStarted(); i != null; i = Scenes.nextStarted()) {
			if (i.getComponent().getClassName().equals(type.getName())) return i;
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	/**
	 * The scene opened the puzzle at the stage; it runs its clear (what the solving move calls),
	 * the clear screen opens, and the player is back in the tabs.
	 */
	private void clear(Class<? extends PuzzleActivity> type, int stage) {
		Intent intent = started(type);
		// -1 is getIntExtra's default as well as the expected value, so clear(type, -1) passes
		// whether the extra is missing or set to -1.
		assertEquals(stage, intent.getIntExtra("stage", -1));
		// The puzzle is built from the very intent the scene sent, so it sees the same stage and
		// extras.
		ActivityController<? extends PuzzleActivity> puzzle = Robolectric.buildActivity(type, intent).setup();
		// Called directly where a solving move would call it, so the board is never played.
		puzzle.get().onStageClear();
		Scenes.idle();
		// The clear screen is looked up on the puzzle's own shadow rather than the application's
		// queue, after the idle has run what onStageClear posted.
		assertEquals(QuizClearActivity.class.getName(), shadowOf(puzzle.get()).getNextStartedActivity().getComponent().getClassName());
		// The puzzle is torn down before returning to the tabs, so only the tabs stay live.
		puzzle.pause().stop().destroy();
		Scenes.leaveAndReturn(tabs);
	}

	@Test
	public void day5WiresTheSirenAtTheWaterPlant() throws Exception {
		GameManager game = start(5, 10);
		Scenes.openPoint(tabs, 250, 450);
		assertEquals(Arrays.asList(50101), play());
		started(DayStartActivity.class);
		Scenes.leaveAndReturn(tabs);
		assertEquals(Arrays.asList(50102), play());
		back();
		Scenes.openPoint(tabs, 850, 450);
		assertEquals(Arrays.asList(50201), play());
		back();
		Scenes.openPoint(tabs, 1150, 450);
		assertEquals(Arrays.asList(50301), play());
		back();

		// 屋敷の書庫: 記録 5041 で倉庫のヒント
		Scenes.openPoint(tabs, 100, 150);
		assertEquals(Arrays.asList(50401), play());
		tap(404, 580);
		assertEquals(Arrays.asList(50402), play());
		tap(657, 547);
		assertEquals(Arrays.asList(50403), play());
		Scenes.remember(tabs, 5041);
		// Recalling record 5041 runs three stories in a row, and the last of them gives the
		// warehouse hint.
		assertEquals(Arrays.asList(50404, 50405, 50406), play());
		assertTrue(game.items.contains(Item.warehouseHint));
		back();
		back();
		// After backing out of the two inner views the library's opening story 50401 plays again.
		assertEquals(Arrays.asList(50401), play());
		back();

		// 倉庫: 合言葉、時刻表と設計図
		Scenes.openPoint(tabs, 1300, 150);
		assertEquals(Arrays.asList(50501), play());
		tap(213, 338);
		assertEquals(Arrays.asList(50502), play());
		clear(WarehousePuzzleActivity.class, -1);
		assertEquals(Arrays.asList(50503, 50504), play());
		tap(264, 605);
		assertEquals(Arrays.asList(50505), play());
		tap(315, 726);
		assertEquals(Arrays.asList(50506), play());
		back();
		assertEquals(Arrays.asList(50507), play());
		back();

		// 浄水場: ボタン、回路ブロック5でサイレン
		Scenes.openPoint(tabs, 850, 450);
		tap(369, 610);
		clear(ButtonPuzzleActivity.class, -1);
		assertEquals(Arrays.asList(50903, 50904), play());
		// The same circuit block puzzle is opened at stage 2 here and at stage 3 on day 7.
		clear(CircuitBlockActivity.class, 2);
		assertEquals(Arrays.asList(50905), play());
		assertNotNull(started(DayClearActivity.class));
		assertTrue(game.day5Events.contains(Day5Event.clear));
		// The warehouse hint picked up at the library is no longer held when the day is cleared.
		assertEquals(EnumSet.of(Item.Rope, Item.circuitBlock1, Item.circuitBlock2, Item.circuitBlock3, Item.circuitBlock4,
				Item.circuitBoard, Item.manual), game.items);
	}

	@Test
	public void day6FreesAngelaInTheBasement() throws Exception {
		GameManager game = start(6, 14);
		Scenes.openPoint(tabs, 250, 450);
		assertEquals(Arrays.asList(60101), play());
		started(DayStartActivity.class);
		Scenes.leaveAndReturn(tabs);
		assertEquals(Arrays.asList(60102), play());
		back();

		// 倉庫前: 記録 6122 でナタリー
		Scenes.openPoint(tabs, 1300, 150);
		assertEquals(Arrays.asList(60401), play());
		Scenes.remember(tabs, 6122);
		assertEquals(Arrays.asList(60402), play());
		back();

		// アンジェラの鞄、電話メモ、電話
		Scenes.openPoint(tabs, 1750, 450);
		assertEquals(Arrays.asList(60501), play());
		tap(507, 500);
		assertEquals(Arrays.asList(60502), play());
		tap(100, 100);
		back();
		Scenes.openPoint(tabs, 400, 150);
		assertEquals(Arrays.asList(60601), play());
		tap(374, 658);
		assertEquals(Arrays.asList(60602), play());
		back();
		back();
		Scenes.openPoint(tabs, 1750, 450);
		assertEquals(Arrays.asList(60701), play());
		tap(507, 500);
		clear(TelephoneActivity.class, 1);
		assertEquals(Arrays.asList(60702), play());
		back();

		// 屋敷: 書棚、隠し部屋、地下のアンジェラ
		Scenes.openPoint(tabs, 100, 150);
		// Three taps in a row with no story between them lead to the hidden room's story 60801.
		tap(404, 580);
		tap(657, 547);
		tap(406, 512);
		assertEquals(Arrays.asList(60801), play());
		clear(MatchingPuzzleActivity.class, 0);
		assertEquals(Arrays.asList(60802), play());
		tap(230, 512);
		assertEquals(Arrays.asList(60803), play());
		tap(383, 290);
		assertEquals(Arrays.asList(60804), play());
		clear(SlidePuzzleActivity.class, 1);
		assertEquals(Arrays.asList(60805), play());
		tap(383, 290);
		assertEquals(Arrays.asList(60806), play());
		// The same point is tapped twice and gives two different stories, 60807 and then 60808.
		tap(467, 619);
		assertEquals(Arrays.asList(60807), play());
		tap(467, 619);
		assertEquals(Arrays.asList(60808), play());
		clear(RotationPuzzleActivity.class, -1);
		assertEquals(Arrays.asList(60809), play());
		assertNotNull(started(DayClearActivity.class));
		assertTrue(game.day6Events.contains(Day6Event.clear));
		// Compared with day 5's end, circuit block 5 is now also held.
		assertEquals(EnumSet.of(Item.Rope, Item.circuitBlock1, Item.circuitBlock2, Item.circuitBlock3, Item.circuitBlock4,
				Item.circuitBlock5, Item.circuitBoard, Item.manual), game.items);
	}

	@Test
	public void day7EndsWithTheClockAndTheEndRoll() throws Exception {
		GameManager game = start(7, 12);
		Scenes.openPoint(tabs, 250, 450);
		assertEquals(Arrays.asList(70101), play());
		started(DayStartActivity.class);
		Scenes.leaveAndReturn(tabs);
		assertEquals(Arrays.asList(70102), play());
		back();

		// 時計台の爆弾
		Scenes.openPoint(tabs, 1150, 450);
		assertEquals(Arrays.asList(70201), play());
		tap(586, 381);
		assertEquals(Arrays.asList(70202), play());
		tap(208, 472);
		assertEquals(Arrays.asList(70203), play());
		clear(BombPuzzleActivity.class, -1);
		assertEquals(Arrays.asList(70204), play());
		back();
		back();

		// 秘密基地の扉、地下道 (左 中 右 左 右 で額縁、左で抜ける)
		Scenes.openPoint(tabs, 250, 450);
		assertEquals(Arrays.asList(70301), play());
		tap(384, 562);
		assertEquals(Arrays.asList(70303), play());
		clear(PolyominoActivity.class, 1);
		assertEquals(Arrays.asList(70304), play());
		tap(384, 562);
		assertEquals(Arrays.asList(70305), play());
		// y 300: the second tap is judged at scale 1 (Scene02_1 takes it from the scaled bitmap), and must still hit the scene
		for (int x : new int[] { 100, 300, 700, 100, 700 }) {
			tap(x, 300);
			// Three seconds of main-looper time after each tap let whatever it posted run before
			// the next tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		assertEquals(Arrays.asList(70306), play());
		tap(100, 300);
		assertEquals(Arrays.asList(70307), play());
		tap(370, 430);
		assertEquals(Arrays.asList(70308), play());
		clear(MatchingPuzzleActivity.class, 1);
		assertEquals(Arrays.asList(70309), play());

		// ゴードン: 記録 7048、回路基板でスタンガン、市長
		tap(370, 430);
		assertEquals(Arrays.asList(70312), play());
		Scenes.remember(tabs, 7048);
		assertEquals(Arrays.asList(70313), play());
		Scenes.choose(tabs, "回路基板");
		clear(CircuitBlockActivity.class, 3);
		assertEquals(Arrays.asList(70314), play());
		tap(370, 430);
		assertEquals(Arrays.asList(70315), play());
		tap(370, 430);

		// 屋敷の模型、鳩時計を 1-7-8-9-3-2-1 となぞってエンドロール
		assertEquals(Arrays.asList(70316), play());
		tap(555, 550);
		assertEquals(Arrays.asList(70317), play());
		tap(477, 167);
		BaseSceneActivity clock = scene();
		// Points in scene coordinates, multiplied by clock.scale below to give layout touch
		// positions; the path ends where it began, and only a DOWN and then MOVE events are sent,
		// with no UP.
		int[][] path = { { 515, 308 }, { 257, 738 }, { 162, 639 }, { 131, 525 }, { 634, 523 }, { 603, 400 }, { 515, 308 } };
		for (int i = 0; i < path.length; i++) {
			Scenes.touch(clock.sceneLayout, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, path[i][0] * clock.scale,
					path[i][1] * clock.scale);
		}
		// The game clear is already recorded after the last move, before any of the following
		// stories are played.
		assertTrue(game.day7Events.contains(Day7Event.gameClear));
		assertEquals(Arrays.asList(70320, 70321, 70322, 70323, 70324, 70325, 70326), play());
		// The movie screen must be started with its ending extra set to true.
		assertTrue(started(MovieActivity.class).getBooleanExtra("ending", false));
		assertTrue(game.endings.contains(GameManager.Ending.clearGame));
		// 70315 trades the bomb cipher for the telephone memo
		assertEquals(EnumSet.of(Item.circuitBlock1, Item.circuitBlock2, Item.circuitBlock3, Item.circuitBlock4,
				Item.circuitBlock5, Item.telephoneMemo), game.items);
	}
}
