/*
 * Works as a hub that maps four touch boxes to Scene04_3, Scene04_2, Scene04_4 and Scene04_1 on
 * any day, and sends back to Scene04_0. On entry it plays story 40404 on day 4 once rememberWarent
 * is set, and records rememberWarentMes so it plays once. On day 5 it plays 50702 while timeTable
 * is held and clearWaterPlant is unset.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Item;

public class Scene04_6 extends BaseSceneActivity {

  @Override
  public void onStoryFinished(final int storyId) {
    super.onStoryFinished(storyId);
    GameManager gm = GameManager.getInstance();
    switch (storyId){
    // Only this story records a flag, and it saves at once.
    case 40404:{
      gm.day4Events.add(Day4Event.rememberWarentMes);
      gm.save();
      break;
    }
    }
  }

  @Override
  public boolean checkPendingStory() {
    if (super.checkPendingStory()) {
      return false;
    }
    GameManager gm = GameManager.getInstance();
    switch (gm.getDay()) {
      case 4:{
	    // 40404 waits for rememberWarent and, once rememberWarentMes is saved, does not play
	    // again.
	    if (gm.day4Events.contains(Day4Event.rememberWarent) && !gm.day4Events.contains(Day4Event.rememberWarentMes)){
	      startStory(40404);
	      return true;
	    }
	    break;
      }
      case 5:{
	    // Nothing here records a flag for 50702, so it plays on each check until clearWaterPlant
	    // is set.
	    if (gm.items.contains(Item.timeTable) && !gm.day5Events.contains(Day5Event.clearWaterPlant)){
	      startStory(50702);
	      return true;
	    }
      }
    }
    return false;
  }
  
  @Override
  public void onSceneTouchDown(MotionEvent event, int x, int y) {
    super.onSceneTouchDown(event, x, y);
    // Dividing by scale puts the touch in the same unscaled units as the four box bounds.
    x /= scale;
    y /= scale;
    // The boxes do not overlap, so the else-if order does not decide between them; a point outside
    // all four does nothing.
    if (x > 110 && y > 313 && x < 297 && y < 429) {
      mapActivity.startScene(Scene04_3.class);
    } else if (x > 455 && y > 322 && x < 633 && y < 426) {
      mapActivity.startScene(Scene04_2.class);
    } else if (x > 118 && y > 438 && x < 377 && y < 552) {
      mapActivity.startScene(Scene04_4.class);
    } else if (x > 421 && y > 438 && x < 634 && y < 553) {
      mapActivity.startScene(Scene04_1.class);
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && !keepBackHidden){
      mapActivity.startScene(Scene04_0.class);
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public String getSceneName() {
    return "scene04_6";
  }

  @Override
  public int getSceneNumber() {
    return 4006;
  }

}
