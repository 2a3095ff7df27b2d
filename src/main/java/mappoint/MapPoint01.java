/*
 * A fixed map point with index 0 at (100, 150) that opens Scene01_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene01_0;

public class MapPoint01 extends PointSource {
	public MapPoint01() {
		super(0, 100, 150, Scene01_0.class);
	}
}
