/*
 * Robolectric tests that start a game on a chosen day, set the scene to open last, open the tab
 * host, and then drive a scene's story playback through the Scenes helpers. The first test taps a
 * hotspot to start a story, steps through it one tap on the message box at a time, and checks the
 * speakers, the pictures, the items and toasts produced by # commands, and the saved event at the
 * end. The second test checks that a user's part for the current day and hours starts without a
 * tap, survives leaving and returning to the scene, and chains into a further part.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.scene.BaseSceneActivity;
import jp.fentara.oneweekgame002.scene.Scene02_4;
import jp.fentara.oneweekgame002.scene.Scene08_0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Story playback in a scene: a hotspot's story with speakers and # commands, and the timed
 * messages of a user's part file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.RealParent.class, Host.RealGroup.class, Host.RealTabs.class, Host.RealTabHost.class,
		Host.RealTabSpec.class })
public class StoryTest {

	@Test
	public void hotspotStoryShowsSpeakersAndRunsItsCommands() throws Exception {
		GameManager game = Host.startGame(10);
		// The full version, day 7, the player's name, these four day-7 events and bombCipher are
		// the state in which the door hotspot of Scene02_4 starts story 70315.
		Host.buyFullVersion();
		game.setDay(7);
		game.setPlayerName("タロウ");
		game.day7Events.addAll(Arrays.asList(Day7Event.meetGordon, Day7Event.rememberHarbie, Day7Event.clearStangun,
				Day7Event.clearStangunMes));
		game.items.add(Item.bombCipher);
		game.setLastView(Scene02_4.class);
		ActivityController<TabHostActivity> tabs = Scenes.openTabs();
		BaseSceneActivity scene = Scenes.scene(tabs);
		// The back button lives on the map screen, not on the scene. It is hidden while a story
		// runs and shown again when the story ends.
		View back = Scenes.map(tabs).findViewById(R.id.back_btn);
		assertFalse(scene.isStoryActive());

		// 扉をタップ → 市長の話 (70315)
		Scenes.tapScene(scene, 370, 430);
		assertEquals(70315, scene.storyId);
		assertEquals(Arrays.asList("市長", "待たせたな、タロウ君。"), Scenes.texts(scene));
		assertTrue(Scenes.shows(scene, "user/user10.png"));
		assertEquals(View.INVISIBLE, back.getVisibility());
		Host.saveScreen(tabs.get(), "scene_story");
		// 話の途中のシーンのタップは無視される
		Scenes.tapScene(scene, 370, 430);
		assertEquals(Arrays.asList("市長", "待たせたな、タロウ君。"), Scenes.texts(scene));

		// Each tap on the message box advances one step. Between spoken lines, # commands show and
		// hide a picture, take bombCipher, give telephoneMemo and show toasts before the next
		// speaker's line.
		Scenes.tapOn(scene, Scenes.messageBox(scene));
		assertEquals(Arrays.asList("タロウ", "市長！来てくれたんですね。"), Scenes.texts(scene));
		Scenes.tapOn(scene, Scenes.messageBox(scene));
		assertTrue(Scenes.shows(scene, "picture/pic25.png"));
		Scenes.tapOn(scene, Scenes.messageBox(scene));
		assertFalse(Scenes.shows(scene, "picture/pic25.png"));
		assertFalse(game.items.contains(Item.bombCipher));
		Scenes.tapOn(scene, Scenes.messageBox(scene));
		assertTrue(game.items.contains(Item.telephoneMemo));
		assertTrue(ShadowToast.showedToast("電話のメモを手に入れた！"));
		assertTrue(ShadowToast.showedToast("市長が屋敷へ向かった"));
		assertEquals(Arrays.asList("ゴードン", "タロウ、屋敷へ急ごう。"), Scenes.texts(scene));

		// 最後のタップで終わり、シーンが市長到着を記録して保存する
		Scenes.tapOn(scene, Scenes.messageBox(scene));
		assertFalse(scene.isStoryActive());
		assertEquals(View.VISIBLE, back.getVisibility());
		assertTrue(game.day7Events.contains(Day7Event.comeMayor));
		// waitForGame lets the save finish. Clearing the events and calling loadSettings then
		// proves that comeMayor and the memo were read back from storage and not just kept in
		// memory.
		Host.waitForGame();
		game.day7Events.clear();
		game.loadSettings();
		assertTrue(game.day7Events.contains(Day7Event.comeMayor));
		assertTrue(game.items.contains(Item.telephoneMemo));
	}

	@Test
	public void sceneAsksForTheHoursPartOfAUsersMessages() throws Exception {
		GameManager game = Host.startGame(10);
		// Day 5 in Scene08_0 selects Harbie's part 501. Removing circuitBlock5 is the condition
		// that makes part 502 follow it.
		Host.buyFullVersion();
		game.setDay(5);
		game.items.remove(Item.circuitBlock5);
		game.setLastView(Scene08_0.class);
		ActivityController<TabHostActivity> tabs = Scenes.openTabs();
		BaseSceneActivity scene = Scenes.scene(tabs);

		// 5日目 9時～24時: ハービーの 501、回路ブロック5が無ければ続けて 502
		assertEquals(501, scene.userStoryId);
		assertEquals(Arrays.asList("ハービー", "浄水場の取材で妙な話を聞いた。"), Scenes.texts(scene));
		assertTrue(Scenes.shows(scene, "user/user09.png"));
		// a screen over the scene and back: the part goes on, its second message shown
		Scenes.leaveAndReturn(tabs);
		// The same part is still running after the return, so leaving the scene does not restart
		// it from its first message.
		assertEquals(501, scene.userStoryId);
		assertTrue(Scenes.texts(scene).get(1).endsWith("も気をつけたほうがいい。"));
		Scenes.tapOn(scene, Scenes.messageBox(scene));
		// Tapping past the end of 501 starts 502 in the same story without leaving the scene.
		assertEquals(502, scene.userStoryId);
		assertEquals(Arrays.asList("ハービー", "この回路ブロックを使ってくれ。"), Scenes.texts(scene));
		Scenes.finishStory(scene);
		assertFalse(scene.isStoryActive());
	}
}
