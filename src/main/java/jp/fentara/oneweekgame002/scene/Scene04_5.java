/*
 * Runs a scene used on day 4 and day 5. On day 4 the entry story 40808 plays first; touching the
 * lower box launches the box puzzle, and once clearBox is set, story 40810 records the clear flags
 * and starts the day clear. On day 5, while timeTable is held and clearWaterPlant is unset, a
 * pending story plays and a box on the left starts 50706. Back returns to Scene04_2.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.DonotOpenBoxActivity;

public class Scene04_5 extends BaseSceneActivity {

  @Override
  public void onStoryFinished(final int storyId) {
    super.onStoryFinished(storyId);
    GameManager gm = GameManager.getInstance();
    switch (storyId){
    case 40808:{
      gm.day4Events.add(Day4Event.enterSecretRoom);
      // Each flag case saves itself here, since the switch has no save after it.
      gm.save();
      break;
    }
    case 40810:{
      gm.day4Events.add(Day4Event.clearBoxMes);
      // Both the message flag and the day clear flag are saved before startDayClear runs, so the
      // cleared state is stored first.
      gm.day4Events.add(Day4Event.clear);
      // The item is removed at the day 4 clear.
      gm.items.remove(Item.mysteryPicture);
      gm.save();
      startDayClear();
      break;
    }
    case 40809: {
      Intent it = new Intent(this, DonotOpenBoxActivity.class);
      startActivity(it);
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
      case 4: {
        if (!gm.day4Events.contains(Day4Event.enterSecretRoom)){
          startStory(40808);
          return true;
        } if (gm.day4Events.contains(Day4Event.clearBox) && !gm.day4Events.contains(Day4Event.clearBoxMes)){
          startStory(40810);
          return true;
        }
        break;
      }
      // This is the last case, so leaving out break changes nothing.
      case 5:
        if (gm.items.contains(Item.timeTable) && !gm.day5Events.contains(Day5Event.clearWaterPlant)){
          startStory(50705);
          return true;
        }
    }
    return false;
  }
  
  @Override
  public void onSceneTouchDown(MotionEvent event, int x, int y) {
    super.onSceneTouchDown(event, x, y);
    GameManager gm = GameManager.getInstance();
    int day = gm.getDay();
    x /= scale;
    y /= scale;
    if (day==4) {
      if (x > 250 && y > 499 && x < 516 && y < 734) {
        if (! gm.day4Events.contains(Day4Event.clearBox)){
          startStory(40809);
        }
      }
    } else if (day==5) {
      // The box test and the item and flag conditions all have to hold; after clearWaterPlant is
      // set, touches here do nothing.
      if (x > 25 && y > 344 && x < 210 && y < 498 && gm.items.contains(Item.timeTable) && !gm.day5Events.contains(Day5Event.clearWaterPlant)) {
        startStory(50706);
      }
    }
  }
  
  @Override
  public void playSceneBgm() {
    GameManager gm = GameManager.getInstance();
    // The day 4 track plays until the box clear message has played; after that, and on other days,
    // the scene uses the base music.
    if (gm.getDay()==4 && !gm.day4Events.contains(Day4Event.clearBoxMes)){
      gm.playBgm(this, 6, false);
    } else {
      super.playSceneBgm();
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && !keepBackHidden){
      mapActivity.startScene(Scene04_2.class);
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public String getSceneName() {
    return "scene04_5";
  }

  @Override
  public int getSceneNumber() {
    return 4005;
  }

}
