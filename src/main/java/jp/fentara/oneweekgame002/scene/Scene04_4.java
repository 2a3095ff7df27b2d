/*
 * Runs a day 4 scene that plays story 40701 on the first visit and sends a touch in the upper box,
 * through story 40702, to Scene04_7. Once clearBlackboard is set, the next pending check plays
 * 40703 and records clearBlackboardMes. Flags are saved after each story, and back goes to
 * Scene04_6.
 */
package jp.fentara.oneweekgame002.scene;

import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;

public class Scene04_4 extends BaseSceneActivity {
  
  @Override
  public void onStoryFinished(final int storyId) {
    super.onStoryFinished(storyId);
    GameManager gm = GameManager.getInstance();
    switch (storyId){
    case 40701:{
      gm.day4Events.add(Day4Event.enterKyositsu);
      break;
    }
    case 40703:{
      gm.day4Events.add(Day4Event.clearBlackboardMes);
      break;
    }
    case 40702: {
      // Moves to the close-up scene instead of saving, since this story records no flag.
      mapActivity.startScene(Scene04_7.class);
      return;
    }
    default:
      return;
    }
    gm.save();
  }

  @Override
  public boolean checkPendingStory() {
    if (super.checkPendingStory()) {
      return false;
    }
    GameManager gm = GameManager.getInstance();
    switch (gm.getDay()) {
      case 4: {
        // The entry story goes first; the blackboard message can only play on a later check, after
        // enterKyositsu is stored.
        if (!gm.day4Events.contains(Day4Event.enterKyositsu)){
          startStory(40701);
          return true;
        } if (gm.day4Events.contains(Day4Event.clearBlackboard) && !gm.day4Events.contains(Day4Event.clearBlackboardMes)){
          startStory(40703);
          return true;
        }
      }
    }
    return false;
  }
  
  @Override
  public void onSceneTouchDown(MotionEvent event, int x, int y) {
    super.onSceneTouchDown(event, x, y);
    GameManager gm = GameManager.getInstance();
    x /= scale;
    y /= scale;
    // The box (109–656, 258–526) is tested in unscaled units and only on day 4, until
    // clearBlackboard is set.
    if (gm.getDay() == 4 && x > 109 && y > 258 && x < 656 && y < 526) {
      if (! gm.day4Events.contains(Day4Event.clearBlackboard)){
        startStory(40702);
      }
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && !keepBackHidden){
      mapActivity.startScene(Scene04_6.class);
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public String getSceneName() {
    return "scene04_4";
  }

  @Override
  public int getSceneNumber() {
    return 4004;
  }

}
