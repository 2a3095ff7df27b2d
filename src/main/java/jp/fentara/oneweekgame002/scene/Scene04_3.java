/*
 * Runs a day 4 scene where the first visit plays story 40501 and touching the left box starts
 * 40502, which opens the skeleton puzzle. After clearSkelton is set, the next pending check plays
 * 40503 once and records clearSkeltonMes. The back key returns to Scene04_6.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.puzzle.SkeletonPuzzleActivity;

public class Scene04_3 extends BaseSceneActivity {

  @Override
  public void onStoryFinished(final int storyId) {
    super.onStoryFinished(storyId);
    GameManager gm = GameManager.getInstance();
    // Flag cases break to reach gm.save(); the puzzle launch and unknown ids return without
    // saving.
    switch (storyId){
    case 40501:{
      gm.day4Events.add(Day4Event.enterRikashitsu);
      break;
    }
    case 40503:{
      gm.day4Events.add(Day4Event.clearSkeltonMes);
      break;
    }
    case 40502: {
      Intent it = new Intent(this, SkeletonPuzzleActivity.class);
      startActivity(it);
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
        // The entry story is checked first, so the clear message waits until enterRikashitsu is
        // recorded.
        if (!gm.day4Events.contains(Day4Event.enterRikashitsu)){
          startStory(40501);
          return true;
        } if (gm.day4Events.contains(Day4Event.clearSkelton) && !gm.day4Events.contains(Day4Event.clearSkeltonMes)){
          startStory(40503);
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
    // Scale is divided out so the box (17–199, 226–782) is in unscaled units.
    x /= scale;
    y /= scale;
    if (gm.getDay() == 4 && x > 17 && y > 226 && x < 199 && y < 782) {
      // Once clearSkelton is set, touches in the box do nothing.
      if (! gm.day4Events.contains(Day4Event.clearSkelton)){
        startStory(40502);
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
    return "scene04_3";
  }

  @Override
  public int getSceneNumber() {
    return 4003;
  }

}
