/*
 * A fixed map point with index 5 at (850, 450) that opens Scene06_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene06_0;

public class MapPoint06 extends PointSource {
	public MapPoint06() {
		super(5, 850, 450, Scene06_0.class);
	}
}
