/*
 * A fixed map point with index 2 at (400, 150) that opens Scene03_0.
 */
package mappoint;

import common.PointSource;
import jp.fentara.oneweekgame002.scene.Scene03_0;

public class MapPoint03 extends PointSource {
	public MapPoint03() {
		super(2, 400, 150, Scene03_0.class);
	}
}
