package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.fentara.oneweekgame002.scene.BaseSceneActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Player's hands for the map tab and its scenes: opens the tabs on the map, finds the map and the
 * running scene, taps, and advances stories by tapping the message box.
 */
final class Scenes {
	private Scenes() {
	}

	/** The tabs as the host starts them, switched to the map tab (tab 2). */
	static ActivityController<TabHostActivity> openTabs() {
		ActivityController<TabHostActivity> tabs = Robolectric.buildActivity(TabHostActivity.class).setup();
		tabs.get().getTabHost().setCurrentTab(2);
		idle();
		return tabs;
	}

	static MapActivity map(ActivityController<TabHostActivity> tabs) {
		TabHostActivity t = tabs.get();
		return (MapActivity) t.getLocalActivityManager().getActivity(t.getString(R.string.display_name_3));
	}

	static BaseSceneActivity scene(ActivityController<TabHostActivity> tabs) {
		return (BaseSceneActivity) map(tabs).getLocalActivityManager().getActivity("Scene");
	}

	static void click(ActivityController<TabHostActivity> tabs, int buttonId) {
		map(tabs).findViewById(buttonId).performClick();
		idle();
	}

	/** A finger put down and lifted at (x, y) of the view, routed by the view tree as the screen does. */
	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/** A tap on the scene at a point of its 768-wide design image. */
	static void tapScene(BaseSceneActivity scene, int x, int y) {
		tap(scene.sceneLayout, x * scene.scale, y * scene.scale);
	}

	/** A tap in the middle of a view that lies in the scene's layout. */
	static void tapOn(BaseSceneActivity scene, View v) {
		tap(scene.sceneLayout, v.getLeft() + v.getWidth() / 2f, v.getTop() + v.getHeight() / 2f);
	}

	/** The message box (messageView carries id 1000). */
	static View messageBox(BaseSceneActivity scene) {
		return scene.sceneLayout.findViewById(1000);
	}

	/**
	 * Taps the message box until the story (or user part) on screen ends, not following any story
	 * its end starts; returns how long the last tap took on the
	 * looper's clock (Robolectric runs view animations such as a scene fade to their end).
	 */
	static long finishStory(BaseSceneActivity scene) {
		long took = 0;
		int story = scene.storyId, part = scene.userStoryId;
		for (int taps = 0; scene.isStoryActive() && scene.storyId == story && scene.userStoryId == part && taps < 50; taps++) {
			long start = SystemClock.uptimeMillis();
			tapOn(scene, messageBox(scene));
			took = SystemClock.uptimeMillis() - start;
		}
		return took;
	}

	/** Asserts that the story (or user part) on screen is the given one and has messages, then taps it to its end. */
	static long playStory(BaseSceneActivity scene, int story) {
		assertEquals(story, scene.storyId != -1 ? scene.storyId : scene.userStoryId);
		assertTrue("story " + story + " has no messages", scene.messageCount > 0);
		return finishStory(scene);
	}

	/** The player drags the map until the point at (x, y) of the map image is in view, then taps the point. */
	static void openPoint(ActivityController<TabHostActivity> tabs, int x, int y) {
		MapActivity map = map(tabs);
		MapView view = (MapView) mapContainer(map).getChildAt(0);
		float ratio = view.getMeasuredHeight() / (float) view.mapBitmap.getHeight();
		float by = mapContainer(map).getWidth() / 2f - ((x + 48) * ratio - view.getScrollX());
		touch(view, MotionEvent.ACTION_DOWN, 300, 100);
		touch(view, MotionEvent.ACTION_MOVE, 300 + by / 2, 100);
		touch(view, MotionEvent.ACTION_MOVE, 300 + by, 100);
		touch(view, MotionEvent.ACTION_UP, 300 + by, 100);
		tap(view, (x + 48) * ratio - view.getScrollX(), (y + 48) * ratio);
	}

	/** The blinking remember icon is the one child showing an AnimationDrawable. */
	static boolean rememberShown(BaseSceneActivity scene) {
		for (int i = 0; i < scene.sceneLayout.getChildCount(); i++) {
			View v = scene.sceneLayout.getChildAt(i);
			if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof AnimationDrawable) return true;
		}
		return false;
	}

	/** Asserts that the scene image on screen is gamedata/image/scene/name.jpg (each has its own colour). */
	static void assertSceneImage(BaseSceneActivity scene, String name) throws Exception {
		assertTrue(name, sameImage(scene.sceneView, scene, "scene/" + name + ".jpg"));
	}

	/** Whether some view of the scene's layout shows the image asset (placeholders differ in colour). */
	static boolean shows(BaseSceneActivity scene, String asset) throws Exception {
		for (int i = 0; i < scene.sceneLayout.getChildCount(); i++) {
			if (sameImage(scene.sceneLayout.getChildAt(i), scene, asset)) return true;
		}
		return false;
	}

	static boolean sameImage(View view, BaseSceneActivity scene, String asset) throws Exception {
		if (!(view instanceof ImageView) || !(((ImageView) view).getDrawable() instanceof BitmapDrawable)) return false;
		Bitmap shown = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		Bitmap file = BitmapFactory.decodeStream(scene.getAssets().open("gamedata/image/" + asset));
		int a = shown.getPixel(shown.getWidth() / 10, shown.getHeight() / 10);
		int b = file.getPixel(file.getWidth() / 10, file.getHeight() / 10);
		return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 12;
	}

	/** The texts the scene shows (message box, name plate). */
	static List<String> texts(BaseSceneActivity scene) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < scene.sceneLayout.getChildCount(); i++) {
			View v = scene.sceneLayout.getChildAt(i);
			if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
		}
		return texts;
	}

	/** The player picks a record in the records tab: selectedId is set and tab 2 is shown again. */
	static void remember(ActivityController<TabHostActivity> tabs, int tweetId) {
		GameManager.getInstance().selectedId = tweetId;
		tabs.get().getTabHost().setCurrentTab(1);
		idle();
		tabs.get().getTabHost().setCurrentTab(2);
		idle();
	}

	/** Another screen (a puzzle) opens over the tabs and closes again; the window is laid out anew. */
	static void leaveAndReturn(ActivityController<TabHostActivity> tabs) {
		tabs.pause().stop();
		tabs.restart().start().resume();
		tabs.get().getWindow().getDecorView().requestLayout();
		idle();
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static ViewGroup mapContainer(MapActivity map) {
		return (ViewGroup) map.findViewById(R.id.map_view);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The player opens the item list and chooses the item with this label. */
	static void choose(ActivityController<TabHostActivity> tabs, String label) {
		Scenes.click(tabs, R.id.item_btn);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(label));
		Scenes.idle();
	}

	static void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Scenes.idle();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
