/*
 * Tests a scene's behaviour outside its own stories. Each test starts the game at 10:30 through
 * Host and sets GameManager's singleton state directly (day, items, events, last view) before
 * openTabs, because the map tab picks the scene from that state when it opens. Tests that set a
 * later day first call buyFullVersion. Results are read from story ids, images sampled by pixel
 * colour, toasts, dialog items and the intents started.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;

import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.MapPuzzleActivity;
import jp.fentara.oneweekgame002.scene.BaseSceneActivity;
import jp.fentara.oneweekgame002.scene.Scene01_0;
import jp.fentara.oneweekgame002.scene.Scene01_10;
import jp.fentara.oneweekgame002.scene.Scene02_4;
import jp.fentara.oneweekgame002.scene.Scene07_0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What a scene does besides its stories: held items, pictures, clues from the records tab, candy
 * for hints, and scene image changes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.RealParent.class, Host.RealGroup.class, Host.RealTabs.class, Host.RealTabHost.class,
		Host.RealTabSpec.class })
public class SceneTest {

	/** Day 1 at the station after its first story (11001): the remember icon waits for the right record. */
	static ActivityController<TabHostActivity> openStation() throws Exception {
		// Marks the day 1 events up to enterStation and sets Scene07_0 as the last view, so the
		// tabs open straight on the station scene.
		GameManager game = Host.startGame(10);
		game.day1Events.addAll(Arrays.asList(Day1Event.meetMarcus, Day1Event.meetEsmond, Day1Event.meetLeroy,
				Day1Event.comeMantion, Day1Event.enterStation));
		game.setLastView(Scene07_0.class);
		return Scenes.openTabs();
	}

	@Test
	public void itemButtonListsHeldItemsAndUsesTheChosenOne() throws Exception {
		GameManager game = Host.startGame(10);
		// Bought first, so that setting day 3 is allowed past the trial.
		Host.buyFullVersion();
		game.setDay(3);
		game.items.addAll(Arrays.asList(Item.cookie, Item.sheet1, Item.mayorSchedule, Item.bluePrint));
		game.setLastView(Scene01_0.class);
		ActivityController<TabHostActivity> tabs = Scenes.openTabs();
		BaseSceneActivity scene = Scenes.scene(tabs);

		Scenes.click(tabs, R.id.item_btn);
		// The list has ten labels though four items were added, so it is not just what this test
		// put in game.items.
		assertEquals(Arrays.asList("ロープ", "クッキー", "紙片1", "回路ブロック1", "回路ブロック2", "回路ブロック3", "回路基板",
				"市長の予定表", "説明書", "設計図"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		Scenes.choose(tabs, "紙片1");
		assertTrue(Scenes.shows(scene, "picture/pic08.png"));
		// The cookie starts story 1, which takes the picture away and disables the item button
		// while it runs.
		Scenes.choose(tabs, "クッキー");
		assertEquals(1, scene.storyId);
		assertFalse(Scenes.shows(scene, "picture/pic08.png"));
		assertFalse(Scenes.map(tabs).findViewById(R.id.item_btn).isEnabled());
		// The story must end before the next choice, since choose clicks the item button that the
		// story disabled.
		Scenes.finishStory(scene);
		Scenes.choose(tabs, "設計図");
		assertEquals(BlueprintActivity.class.getName(), Scenes.nextStarted().getComponent().getClassName());
		Scenes.choose(tabs, "市長の予定表");
		assertEquals(MapPuzzleActivity.class.getName(), Scenes.nextStarted().getComponent().getClassName());
		Scenes.choose(tabs, "回路ブロック1");
		// An item with no use in this scene only gives a toast.
		assertEquals("ここでは使えないようだ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureShownOutsideAStoryGoesAwayOnTap() throws Exception {
		ActivityController<TabHostActivity> tabs = openStation();
		BaseSceneActivity scene = Scenes.scene(tabs);
		// Both taps go to the same point of the design image. The first shows the picture and the
		// second, with no story running, removes it.
		Scenes.tapScene(scene, 400, 500);
		assertTrue(Scenes.shows(scene, "picture/pic31.png"));
		Scenes.tapScene(scene, 400, 500);
		assertFalse(Scenes.shows(scene, "picture/pic31.png"));
	}

	@Test
	public void recordChosenInTheRecordsTabStartsTheSceneStoryThatFits() throws Exception {
		ActivityController<TabHostActivity> tabs = openStation();
		GameManager game = GameManager.getInstance();
		BaseSceneActivity scene = Scenes.scene(tabs);
		assertTrue(Scenes.rememberShown(scene));

		// Record 2001 does not fit here: a toast appears, no story starts and the icon stays.
		Scenes.remember(tabs, 2001);
		assertEquals("そのつぶやきはここでは役に立たないようだ", ShadowToast.getTextOfLatestToast());
		assertFalse(scene.isStoryActive());
		assertTrue(Scenes.rememberShown(scene));

		// Record 1080 fits. Story 11002 starts and the icon goes, and ending it sets clearStation
		// and resets selectedId to -1.
		Scenes.remember(tabs, 1080);
		assertEquals(11002, scene.storyId);
		assertFalse(Scenes.rememberShown(scene));
		Scenes.finishStory(scene);
		assertTrue(game.day1Events.contains(Day1Event.clearStation));
		assertEquals(-1, game.selectedId);
	}

	@Test
	public void candyButtonBuysOrSpendsACandyForTheScenesHint() throws Exception {
		ActivityController<TabHostActivity> tabs = openStation();
		GameManager game = GameManager.getInstance();
		CandyView candy = (CandyView) Scenes.map(tabs).findViewById(R.id.candyview);
		assertEquals(View.VISIBLE, candy.getVisibility());
		// Candy is forced to zero so the first press takes the buy path.
		game.hintRest = 0;

		// 無い: 購入 → 未払いなら 0 のまま、支払い済みなら 5
		candy.candyButton.performClick();
		// The purchase was not told to succeed, so the count stays 0.
		Scenes.answerYes();
		assertEquals(0, game.hintRest);
		// Now the flow succeeds, and one purchase gives 5 candies.
		BillingClient.succeedNextFlow();
		candy.candyButton.performClick();
		Scenes.answerYes();
		assertEquals(5, game.hintRest);
		assertEquals("5", candy.countView.getText().toString());

		// ある: 1個使ってヒント 1010 を開く、二度目は無料
		candy.candyButton.performClick();
		// With candy in hand, yes spends one (5 to 4) and opens HintActivity for hint 1010.
		Scenes.answerYes();
		assertEquals(4, game.hintRest);
		assertEquals("4", candy.countView.getText().toString());
		Intent hint = Scenes.nextStarted();
		assertEquals(HintActivity.class.getName(), hint.getComponent().getClassName());
		assertEquals(1010, hint.getIntExtra("id", -1));
		// No dialog is answered on the second press. The same hint opens and the count stays 4,
		// since the hint was already paid for.
		candy.candyButton.performClick();
		assertEquals(1010, Scenes.nextStarted().getIntExtra("id", -1));
		assertEquals(4, game.hintRest);
	}

	@Test
	public void usedClueKeepsTheRememberIconOffThroughSceneChanges() throws Exception {
		GameManager game = Host.startGame(10);
		Host.buyFullVersion();
		game.setDay(7);
		game.setLastView(Scene02_4.class);
		ActivityController<TabHostActivity> tabs = Scenes.openTabs();
		BaseSceneActivity scene = Scenes.scene(tabs);
		View back = Scenes.map(tabs).findViewById(R.id.back_btn);
		Scenes.assertSceneImage(scene, "scene02_4_0");

		// ゴードンに会う (70312, #CHANGEBACK 1 で戻るを隠したまま) → フェード無しで画像が変わり、思い出しアイコン
		assertEquals(70312, scene.storyId);
		// Under 1000 ms for the last tap means the image changed with no fade.
		assertTrue(Scenes.finishStory(scene) < 1000);
		Scenes.assertSceneImage(scene, "scene02_4_2");
		assertTrue(Scenes.rememberShown(scene));
		assertEquals(View.INVISIBLE, back.getVisibility());

		// ハービーの記録で思い出す → アイコンが消える
		Scenes.remember(tabs, 7048);
		// Record 7048 starts 70313. The image switches to _0 during the story and back to _2 when
		// it ends.
		assertEquals(70313, scene.storyId);
		assertFalse(Scenes.rememberShown(scene));
		Scenes.assertSceneImage(scene, "scene02_4_0");
		Scenes.finishStory(scene);
		Scenes.assertSceneImage(scene, "scene02_4_2");

		// スタンガンの回路を組んで戻る (70314, #CHANGEBACK 0 で戻るが出る)
		game.day7Events.add(Day7Event.clearStangun);
		// With clearStangun set, returning to the tabs as from a puzzle makes the scene start
		// 70314.
		Scenes.leaveAndReturn(tabs);
		assertEquals(70314, scene.storyId);
		Scenes.finishStory(scene);
		assertEquals(View.VISIBLE, back.getVisibility());

		// images that fail to load change nothing, and the next change still comes
		scene.showScene("scene02_4_none", 1);
		// Only that the following change still works is checked, in the lines below.
		scene.changeScene("scene02_4_none", 1);

		// 扉 → 市長 (70315)。最後のタップで3秒のフェードで scene02_4_1 へ、使った思い出しアイコンは戻らない
		Scenes.tapScene(scene, 370, 430);
		// The last tap takes at least 3000 ms because the looper runs the fade to its end. A null
		// prevSceneView means the old image was removed afterwards.
		assertTrue(Scenes.finishStory(scene) >= 3000);
		Scenes.assertSceneImage(scene, "scene02_4_1");
		assertNull(scene.prevSceneView);
		assertFalse(Scenes.rememberShown(scene));
	}

	@Test
	public void endRollChangesAndShowsSceneImagesWithFades() throws Exception {
		GameManager game = Host.startGame(10);
		Host.buyFullVersion();
		game.setDay(7);
		game.day7Events.add(Day7Event.sawPicture);
		game.setLastView(Scene01_10.class);
		ActivityController<TabHostActivity> tabs = Scenes.openTabs();
		BaseSceneActivity scene = Scenes.scene(tabs);
		Scenes.assertSceneImage(scene, "scene01_10_0");

		// 鳩時計の数字を 1-7-8-9-3-2-1 となぞる → 5秒のフェードで scene01_10_2、続いて 70320
		long start = SystemClock.uptimeMillis();
		// Clock digits on the design image, scaled by scene.scale. The first point is a down, the
		// rest are moves, and the looper is idled after each one.
		int[][] path = { { 515, 308 }, { 257, 738 }, { 162, 639 }, { 131, 525 }, { 634, 523 }, { 603, 400 }, { 515, 308 } };
		for (int i = 0; i < path.length; i++) {
			Scenes.touch(scene.sceneLayout, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					path[i][0] * scene.scale, path[i][1] * scene.scale);
		}
		// The uptime clock moves only through the looper, so at least 5000 ms shows the fade ran
		// before gameClear and 70320.
		assertTrue(SystemClock.uptimeMillis() - start >= 5000);
		assertTrue(game.day7Events.contains(Day7Event.gameClear));
		Scenes.assertSceneImage(scene, "scene01_10_2");
		// The next line needs the finishing tap of 70320 to take at least 3100 ms: the 3 s fade to
		// scene09_0_0 and at least 100 ms more before scene09_0_1 shows and 70321 starts.
		assertEquals(70320, scene.storyId);

		// 70320 の後、3秒で scene09_0_0 へ、続けて scene09_0_1 を重ねて見せ (showScene)、70321 へ
		assertTrue(Scenes.finishStory(scene) >= 3000 + 100);
		Scenes.assertSceneImage(scene, "scene09_0_1");
		assertNull(scene.prevSceneView);
		assertEquals(70321, scene.storyId);
	}
}
