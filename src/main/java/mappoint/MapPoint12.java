/*
 * A fixed map point with index 11 at (1750, 450) that opens Scene12_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene12_0;

public class MapPoint12 extends PointSource {
	public MapPoint12() {
		super(11, 1750, 450, Scene12_0.class);
	}
}
