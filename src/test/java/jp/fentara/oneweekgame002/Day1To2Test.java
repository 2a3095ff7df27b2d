package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.time.Duration;
import java.util.EnumSet;

import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.Play;
import jp.fentara.oneweekgame002.puzzle.RadioActivity;
import jp.fentara.oneweekgame002.scene.BaseSceneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Days 1 and 2 played from their start to their clear screen along one route (wt9-route), every
 * story met checked for messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.RealParent.class, Host.RealGroup.class, Host.RealTabs.class, Host.RealTabHost.class,
		Host.RealTabSpec.class })
public class Day1To2Test {
	static final int[] HOME = { 250, 450 }, MANSION = { 100, 150 }, PARK = { 700, 150 }, STATION = { 1000, 150 },
			SHOP = { 1750, 450 };

	private ActivityController<TabHostActivity> tabs;

	/** Opens the map point and plays the stories the scene starts on entry. */
	private BaseSceneActivity enter(int[] point, int... stories) {
		Scenes.openPoint(tabs, point[0], point[1]);
		return play(stories);
	}

	/** Plays the stories the open scene shows now, one after the other. */
	private BaseSceneActivity play(int... stories) {
		for (int story : stories) {
			Scenes.playStory(Scenes.scene(tabs), story);
		}
		return Scenes.scene(tabs);
	}

	private void back() {
		Scenes.click(tabs, R.id.back_btn);
	}

	private static String started() {
		Intent next = SceneTest.nextStarted();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void day1PlaysFromTheStartToTheClearScreen() throws Exception {
		GameManager game = Host.startGame(15);
		tabs = Scenes.openTabs();

		enter(HOME, 10101);
		assertEquals(DayStartActivity.class.getName(), started());
		Scenes.leaveAndReturn(tabs);
		play(10102);
		back();
		enter(PARK, 10201);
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
		SceneTest.choose(tabs, "クッキー");
		play(10904);
		back();

		// 屋敷へロープで入る → 客室のメモ → 広間
		enter(MANSION);
		SceneTest.choose(tabs, "ロープ");
		play(10305);
		SceneTest.answerYes();
		play(10307, 10308, 10309);
		scene = Scenes.scene(tabs);
		Scenes.tapScene(scene, 431, 746);
		play(10310);
		back();
		play(10311);

		// 客室の長押し → 3秒のフェードの後、出口から家へ
		scene = Scenes.scene(tabs);
		Scenes.tapScene(scene, 338, 550);
		play(10801);
		scene = Scenes.scene(tabs);
		Scenes.touch(scene.sceneLayout, MotionEvent.ACTION_DOWN, 509 * scene.scale, 423 * scene.scale);
		Player.waitUntil(() -> game.day1Events.contains(Day1Event.clearGuestroom));
		Scenes.touch(scene.sceneLayout, MotionEvent.ACTION_UP, 509 * scene.scale, 423 * scene.scale);
		play(10802);
		idleFor(3);
		Scenes.tapScene(scene, 57, 560);
		idleFor(5);
		play(10803);

		// ラジオを 937 に合わせる
		Scenes.tapScene(Scenes.scene(tabs), 665, 685);
		assertEquals(RadioActivity.class.getName(), started());
		RadioActivity radio = Play.open(RadioActivity.class, -1);
		Play.tap(radio.boardImageView, Play.px(radio, 243), Play.px(radio, 625));
		for (int[] column : new int[][] { { 387, 3 }, { 526, 7 } }) {
			for (int i = 0; i < column[1]; i++) {
				Play.tap(radio.boardImageView, Play.px(radio, column[0]), Play.px(radio, 325));
			}
		}
		Play.press((View) ReflectionHelpers.getField(radio, "radioButton"));
		assertTrue(radio.isFinishing());
		Scenes.leaveAndReturn(tabs);
		play(10804);
		assertTrue(game.isExpired);

		// オープニングの動画 → 一日の終わり
		Intent movie = SceneTest.nextStarted();
		assertEquals(MovieActivity.class.getName(), movie.getComponent().getClassName());
		MovieActivity player = Robolectric.buildActivity(MovieActivity.class, movie).setup().get();
		shadowOf((VideoView) player.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
		Scenes.leaveAndReturn(tabs);
		assertEquals(DayClearActivity.class.getName(), started());
		assertTrue(game.day1Events.contains(Day1Event.clear));
		assertEquals(EnumSet.of(Item.day1Memo), game.items);
	}
}
