package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.EnumSet;

import jp.fentara.oneweekgame002.GameManager.Day3Event;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.AttacheCaseActivity;
import jp.fentara.oneweekgame002.puzzle.BlackBoardActivity;
import jp.fentara.oneweekgame002.puzzle.CircuitBlockActivity;
import jp.fentara.oneweekgame002.puzzle.DonotOpenBoxActivity;
import jp.fentara.oneweekgame002.puzzle.MapPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PianoPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.PlasterPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.Play;
import jp.fentara.oneweekgame002.puzzle.PuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.SkeletonPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.SlidePuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.TelephoneActivity;
import jp.fentara.oneweekgame002.scene.BaseSceneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Days 3 and 4 played from the settings tab's restart (setDay) to the day's clear screen, along
 * one route: map points, scene hotspots, held items, clues from the records tab, and each puzzle
 * opened from its scene and ended through its clear path (the puzzle tests solve the boards).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.RealParent.class, Host.RealGroup.class, Host.RealTabs.class, Host.RealTabHost.class,
		Host.RealTabSpec.class })
public class Day3To4Test {

	private ActivityController<TabHostActivity> tabs;

	private ActivityController<TabHostActivity> startDay(int hour, int day) throws Exception {
		GameManager game = Host.startGame(hour);
		Host.buyFullVersion();
		game.setDay(day);
		Host.waitForGame();
		return tabs = Scenes.openTabs();
	}

	/** The story (or user part) on screen is `id`, it has messages, and it is tapped to its end. */
	private BaseSceneActivity play(int id) {
		BaseSceneActivity scene = Scenes.scene(tabs);
		Scenes.playStory(scene, id);
		return scene;
	}

	private void tap(int x, int y) {
		Scenes.tapScene(Scenes.scene(tabs), x, y);
	}

	private void back() {
		Scenes.click(tabs, R.id.back_btn);
	}

	/** The screen the app opened next over the tabs (earlier ones are passed over). */
	private static Intent opened(Class<?> type) {
		Intent i;
		do {
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull(type.getSimpleName() + " not opened", i);
		} while (!i.getComponent().getClassName().equals(type.getName()));
		return i;
	}

	/** The puzzle the scene opened, ended through its clear path, and the player back on the tabs. */
	private void clear(Class<? extends PuzzleActivity> type) throws InterruptedException {
		PuzzleActivity puzzle = Play.open(type, opened(type).getIntExtra("stage", -1));
		puzzle.onStageClear();
		Host.waitForGame();
		Scenes.leaveAndReturn(tabs);
	}

	@Test
	public void day3PlaysToTheCallToTheMayor() throws Exception {
		startDay(10, 3);
		GameManager game = GameManager.getInstance();
		Scenes.openPoint(tabs, 250, 450);
		play(30101);
		opened(DayStartActivity.class);
		Scenes.leaveAndReturn(tabs);
		play(30102);
		back();
		Scenes.openPoint(tabs, 1600, 150);
		play(30201);
		back();
		Scenes.openPoint(tabs, 250, 450);
		play(30301);
		back();

		// 役場: 扉 → 会議室でメモ
		Scenes.openPoint(tabs, 400, 150);
		tap(374, 658);
		play(30401);
		tap(640, 605);
		play(30402);
		back();
		back();

		// 駅: ロッカー → アタッシュケース → 市長の予定表 → 地図
		Scenes.openPoint(tabs, 1000, 150);
		tap(40, 500);
		opened(QuizClearActivity.class);
		Scenes.leaveAndReturn(tabs);
		play(30501);
		tap(40, 500);
		play(30502);
		clear(AttacheCaseActivity.class);
		play(30503);
		clear(MapPuzzleActivity.class);
		play(30504);
		back();

		// 別人を思い出す
		Scenes.openPoint(tabs, 250, 450);
		play(30105);
		Scenes.remember(tabs, 3015);
		play(30505);
		back();

		// 電話局: 回路基板でボイスチェンジャー → 市長へ電話
		Scenes.openPoint(tabs, 1750, 450);
		play(30601);
		Scenes.choose(tabs, "回路基板");
		clear(CircuitBlockActivity.class);
		play(30602);
		clear(TelephoneActivity.class);
		play(30603);
		opened(DayClearActivity.class);
		Host.saveScreen(tabs.get(), "day3_cleared");

		assertTrue(game.day3Events.contains(Day3Event.clear));
		assertEquals(EnumSet.of(Item.Rope, Item.circuitBlock1, Item.circuitBlock2, Item.circuitBlock3, Item.circuitBoard,
				Item.manual), game.items);
	}

	@Test
	public void day4PlaysToTheBoxInTheSecretRoom() throws Exception {
		startDay(14, 4);
		GameManager game = GameManager.getInstance();
		Scenes.openPoint(tabs, 250, 450);
		play(40101);
		opened(DayStartActivity.class);
		Scenes.leaveAndReturn(tabs);
		play(40102);
		back();

		// 屋敷: 書斎で謎の絵を思い出す
		Scenes.openPoint(tabs, 100, 150);
		tap(400, 580);
		play(40301);
		tap(657, 547);
		play(40302);
		Scenes.remember(tabs, 4045);
		play(40303);
		back();
		back();
		back();

		// 学校: 令状を思い出して校内へ
		Scenes.openPoint(tabs, 550, 450);
		play(40401);
		Scenes.remember(tabs, 4060);
		play(40402);
		play(40404);

		// 理科室: 骨格標本
		tap(203, 371);
		play(40501);
		tap(108, 504);
		play(40502);
		clear(SkeletonPuzzleActivity.class);
		play(40503);
		back();

		// 美術室: 石膏像
		tap(527, 495);
		play(40601);
		tap(489, 459);
		play(40602);
		clear(PlasterPuzzleActivity.class);
		play(40603);
		back();

		// 教室: 黒板 (Scene04_7) から戻って楽譜3
		tap(247, 495);
		play(40701);
		tap(382, 392);
		play(40702);
		tap(381, 765);
		play(40704);
		clear(BlackBoardActivity.class);
		play(40703);
		back();

		// 音楽室: 鍵 → ピアノ → 開いた壁 → 秘密の部屋の箱
		tap(544, 374);
		play(40801);
		tap(141, 673);
		play(40803);
		clear(SlidePuzzleActivity.class);
		play(40804);
		tap(618, 605);
		play(40805);
		clear(PianoPuzzleActivity.class);
		play(40806);
		play(40807);
		tap(200, 400);
		play(40808);
		tap(383, 616);
		play(40809);
		clear(DonotOpenBoxActivity.class);
		play(40810);
		opened(DayClearActivity.class);
		Host.saveScreen(tabs.get(), "day4_cleared");

		assertTrue(game.day4Events.contains(Day4Event.clear));
		assertEquals(EnumSet.of(Item.Rope, Item.circuitBlock1, Item.circuitBlock2, Item.circuitBlock3, Item.circuitBlock4,
				Item.circuitBoard, Item.manual), game.items);
	}
}
