/*
 * Checks the map tab in one test against the GameManager singleton's visited points and last view.
 * Point colours are read from a drawn bitmap, and drags check that the scroll is clamped at both
 * map ends. The first tap records point01 and opens Scene01_0 as the last view, and Back clears
 * both. After the tabs are destroyed and opened again, the scene comes back from the stored last
 * view.
 */
package jp.fentara.oneweekgame002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager.MapPoint;
import jp.fentara.oneweekgame002.scene.Scene01_0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map tab: points drawn as new or visited, dragging within the map, a point's tap opening its
 * scene, Back to the map, and the last scene coming back when the tabs start again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.RealParent.class, Host.RealGroup.class, Host.RealTabs.class, Host.RealTabHost.class,
		Host.RealTabSpec.class })
public class MapTest {
	// The opaque colours of a point marker. assertPoint forces the sampled pixel's alpha to 0xff
	// before comparing with these.
	static final int NEW = Color.rgb(240, 120, 0), VISITED = Color.rgb(40, 90, 200);

	@Test
	public void pointOpensItsSceneAndBackKeepsTheMapWhereItWas() throws Exception {
		GameManager game = Host.startGame(10);
		ActivityController<TabHostActivity> first = Scenes.openTabs();
		MapActivity map = Scenes.map(first);
		MapView view = (MapView) Scenes.mapContainer(map).getChildAt(0);
		// Scales map-image coordinates (720 high) to view pixels. For example, a view measured
		// 1440 high gives 2.0, so point (100, 150) is sampled at (240, 396).
		float ratio = view.getMeasuredHeight() / 720f;
		assertPoint(NEW, view, ratio, 100, 150);

		// ドラッグ: 左右とも地図の端で止まる
		int rightEnd = view.getMapSize().x - Scenes.mapContainer(map).getWidth();
		// A finger moving left scrolls the map right. With -5000 the scroll stops at the map width
		// minus the container width.
		drag(view, 300, -5000);
		assertEquals(rightEnd, view.getScrollX());
		// The opposite drag clamps at 0, the left end.
		drag(view, 10, 5000);
		assertEquals(0, view.getScrollX());
		Host.saveScreen(first.get(), "map");

		// 地点1をタップ → 訪問済み、シーン1
		Scenes.tap(view, 148 * ratio, 198 * ratio);
		// The tap was at (100+48, 150+48), the offset openPoint also adds to a point's map
		// coordinates. The scroll was back at 0, so no scroll correction was needed.
		assertTrue(game.points.contains(MapPoint.point01));
		assertSame(Scene01_0.class, Scenes.scene(first).getClass());
		assertSame(Scene01_0.class, game.getLastView());

		// 戻る → 同じ位置の地図、地点1は訪問済みの色
		map.findViewById(R.id.back_btn).performClick();
		Scenes.idle();
		assertNull(Scenes.scene(first));
		assertNull(game.getLastView());
		// The map view is fetched again rather than reused, so the checks cover whatever view the
		// container holds after Back.
		view = (MapView) Scenes.mapContainer(map).getChildAt(0);
		assertEquals(0, view.getScrollX());
		assertPoint(VISITED, view, ratio, 100, 150);
		assertPoint(NEW, view, ratio, 250, 450);

		// もう一度シーンへ入り、タブを起動し直すとそのシーンから
		Scenes.tap(view, 148 * ratio, 198 * ratio);
		// The first tabs are destroyed before new ones open. The scene that returns can only come
		// from what GameManager kept from the second tap.
		first.pause().stop().destroy();
		ActivityController<TabHostActivity> again = Scenes.openTabs();
		assertSame(Scene01_0.class, Scenes.scene(again).getClass());
	}

	// The drag is sent as down, a move halfway, a move to the end, then up, with the looper idled
	// after each event by touch.
	static void drag(MapView view, float from, float by) {
		Scenes.touch(view, MotionEvent.ACTION_DOWN, from, 100);
		Scenes.touch(view, MotionEvent.ACTION_MOVE, from + by / 2, 100);
		Scenes.touch(view, MotionEvent.ACTION_MOVE, from + by, 100);
		Scenes.touch(view, MotionEvent.ACTION_UP, from + by, 100);
	}

	// Samples the pixel at the point's (x+20, y+48) on the map image, scaled by ratio. The failure
	// message shows the actual colour in hex.
	static void assertPoint(int color, MapView view, float ratio, int x, int y) {
		Bitmap drawn = Scenes.draw(view);
		int c = drawn.getPixel((int) ((x + 20) * ratio), (int) ((y + 48) * ratio));
		assertEquals(Integer.toHexString(c), color, c | 0xff000000);
	}
}
