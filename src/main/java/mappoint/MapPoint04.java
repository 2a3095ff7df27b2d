/*
 * A fixed map point with index 3 at (550, 450) that opens Scene04_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene04_0;

public class MapPoint04 extends PointSource {
	public MapPoint04() {
		super(3, 550, 450, Scene04_0.class);
	}
}
