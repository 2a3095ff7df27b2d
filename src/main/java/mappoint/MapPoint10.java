/*
 * A fixed map point with index 9 at (1450, 450) that opens Scene10_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene10_0;

public class MapPoint10 extends PointSource {
	public MapPoint10() {
		super(9, 1450, 450, Scene10_0.class);
	}
}
