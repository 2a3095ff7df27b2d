/*
 * Shows a close-up reached from Scene04_4 on day 4: touching the lower box plays story 40704,
 * which launches the blackboard puzzle. Once clearBlackboard is set, the pending check moves back
 * to Scene04_4, where its clear message can play.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.puzzle.BlackBoardActivity;

public class Scene04_7 extends BaseSceneActivity {
  
  @Override
  public void onStoryFinished(final int storyId) {
    super.onStoryFinished(storyId);
    switch (storyId){
    // Only this story has an action, and it saves nothing.
    case 40704:{
      Intent it = new Intent(this, BlackBoardActivity.class);
      startActivity(it);
    }
    }
  }

  @Override
  public boolean checkPendingStory() {
    if (super.checkPendingStory()) {
      return false;
    }
    GameManager gm = GameManager.getInstance();
    if (gm.getDay() == 4) {
      // Returning true here reports the scene change as the pending action, so the player leaves
      // this view automatically once clearBlackboard is set.
      if (gm.day4Events.contains(Day4Event.clearBlackboard)) {
        mapActivity.startScene(Scene04_4.class);
        return true;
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
    // The box (220–543, 670–860) is in unscaled units and only answers on day 4.
    if (gm.getDay() == 4 && x > 220 && y > 670 && x < 543 && y < 860) {
      if (! gm.day4Events.contains(Day4Event.clearBlackboard)){
        startStory(40704);
      }
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && !keepBackHidden){
      mapActivity.startScene(Scene04_4.class);
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public String getSceneName() {
    return "scene04_7";
  }

  @Override
  public int getSceneNumber() {
    return 4007;
  }

}
