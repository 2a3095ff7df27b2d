/*
 * A map spot with a fixed position and a scene class. A tap records its index as a visited
 * GameManager.MapPoint, saves the game, and asks the map activity to start the scene.
 */
package common;

import android.content.Context;
import android.graphics.Point;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.MapActivity;

/**
 * マップ上の地点。決まった位置にあり、タップで訪問済みにしてシーンを開く
 */
public abstract class PointSource {
	/**
	 * This must be assigned before onTap runs; nothing in this class sets it.
	 */
	public MapActivity activity;
	private final int index;
	private final Point position;
	private final Class<?> scene;

	/** index は GameManager.MapPoint の順番、x, y はマップ画像上の位置 */
	protected PointSource(int index, int x, int y, Class<?> scene) {
		this.index = index;
		this.position = new Point(x, y);
		this.scene = scene;
	}

	public Point getPosition() {
		return position;
	}

	public boolean onTap(Context context) {
		GameManager game = GameManager.getInstance();
		// fromIndex turns the constructor's index into the point, and the save comes before
		// startScene so the visit is stored first.
		game.points.add(GameManager.MapPoint.fromIndex(index));
		game.save();
		activity.startScene(scene);
		return true;
	}
}
