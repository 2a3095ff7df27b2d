/*
 * A fixed map point with index 4 at (700, 150) that opens Scene05_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene05_0;

public class MapPoint05 extends PointSource {
	public MapPoint05() {
		super(4, 700, 150, Scene05_0.class);
	}
}
