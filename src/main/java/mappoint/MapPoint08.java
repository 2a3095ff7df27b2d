/*
 * A fixed map point with index 7 at (1150, 450) that opens Scene08_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene08_0;

public class MapPoint08 extends PointSource {
	public MapPoint08() {
		super(7, 1150, 450, Scene08_0.class);
	}
}
