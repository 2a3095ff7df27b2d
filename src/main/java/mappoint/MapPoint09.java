/*
 * A fixed map point with index 8 at (1300, 150) that opens Scene09_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene09_0;

public class MapPoint09 extends PointSource {
	public MapPoint09() {
		super(8, 1300, 150, Scene09_0.class);
	}
}
