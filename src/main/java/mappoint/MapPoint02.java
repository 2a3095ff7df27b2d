/*
 * A fixed map point with index 1 at (250, 450) that opens Scene02_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene02_0;

public class MapPoint02 extends PointSource {
	public MapPoint02() {
		super(1, 250, 450, Scene02_0.class);
	}
}
