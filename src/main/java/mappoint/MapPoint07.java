/*
 * A fixed map point with index 6 at (1000, 150) that opens Scene07_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene07_0;

public class MapPoint07 extends PointSource {
	public MapPoint07() {
		super(6, 1000, 150, Scene07_0.class);
	}
}
