/*
 * A fixed map point with index 10 at (1600, 150) that opens Scene11_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene11_0;

public class MapPoint11 extends PointSource {
	public MapPoint11() {
		super(10, 1600, 150, Scene11_0.class);
	}
}
