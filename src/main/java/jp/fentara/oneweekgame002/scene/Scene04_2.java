/*
 * Runs one day 4 and day 5 scene: finished stories add Day4Event flags or launch puzzles,
 * checkPendingStory picks the next automatic story from those flags, and touches in three boxes
 * start stories or move to Scene04_5. Flags added in onStoryFinished are saved, so later visits
 * see them. startPending ties story 50704 to the exit box: it is set when 50704 ends and cleared
 * whenever checkPendingStory gets past the base check.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day4Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.PianoPuzzleActivity;
import jp.fentara.oneweekgame002.puzzle.SlidePuzzleActivity;

public class Scene04_2 extends BaseSceneActivity {

  /**
   * Set when story 50704 ends; it blocks 50704 from restarting on touch and, after day 4, opens
   * the exit box to Scene04_5.
   */
  boolean startPending;

  @Override
  public void onStoryFinished(final int storyId) {
    super.onStoryFinished(storyId);
    GameManager gm = GameManager.getInstance();
    // Cases that only launch a puzzle or chain a scene return early, so gm.save() at the end runs
    // only for the cases that add flags.
    switch (storyId){
    case 40801:{
      gm.day4Events.add(Day4Event.enterOngakusitsu);
      break;
    }
    case 40804:{
      gm.day4Events.add(Day4Event.clearKeyPuzzleMes);
      break;
    }
    case 40807:{
      gm.day4Events.add(Day4Event.clearPianoMes);
      // The three sheets are removed once the piano clear message has played.
      gm.items.remove(Item.pianoSheet1);
      gm.items.remove(Item.pianoSheet2);
      gm.items.remove(Item.pianoSheet3);
      break;
    }
    case 40803: {
      Intent itt = new Intent(this, SlidePuzzleActivity.class);
      itt.putExtra("stage", 0);
      startActivity(itt);
      return;
    }
    case 40805:{
      // Without all three sheets the story simply ends and no puzzle starts.
      if ((gm.items.contains(Item.pianoSheet1) && gm.items.contains(Item.pianoSheet2) && gm.items.contains(Item.pianoSheet3))) {
        Intent it = new Intent(this, PianoPuzzleActivity.class);
        startActivity(it);
      }
      return;
    }
    case 40806:{
      gm.playSe(this, 6);
      changeScene("scene04_2_1", 3.f);
      // 40807 is chained at once, so its flag and sheet removal follow this story without another
      // touch.
      startStory(40807);
      return;
    }
    case 50704: {
      gm.playSe(this, 6);
      changeScene("scene04_2_1", 3.f);
      startPending = true;
      return;
    }
    default:
      return;
    }
    gm.save();
  }

  @Override
  public boolean checkPendingStory() {
    // When the base check reports a story, this returns false without checking this scene's
    // conditions or resetting startPending.
    if (super.checkPendingStory()) {
      return false;
    }
    GameManager gm = GameManager.getInstance();
    int day = gm.getDay();
    // Reset before the day checks, so the exit box opened by 50704 closes again after a pending
    // pass until 50704 plays once more.
    startPending = false;
    switch (day) {
    case 4:{
      if (!gm.day4Events.contains(Day4Event.enterOngakusitsu)){
        startStory(40801);
        return true;
      }
      // Each check returns true, so only one story starts per call, in this order: entry, key
      // puzzle message, piano message.
      if (gm.day4Events.contains(Day4Event.clearKeyPuzzle) && !gm.day4Events.contains(Day4Event.clearKeyPuzzleMes)){
        startStory(40804);
        return true;
      }
      if (gm.day4Events.contains(Day4Event.clearPiano) && !gm.day4Events.contains(Day4Event.clearPianoMes)){
        startStory(40806);
        return true;
      }
      // day 4 also goes on to the day 5 check
    }
    case 5:{
      if (gm.items.contains(Item.timeTable)&& !gm.day5Events.contains(Day5Event.clearWaterPlant)){
        startStory(50703);
        return true;
      }
      break;
    }
    }
    return false;
  }
  
  @Override
  public void onSceneTouchDown(MotionEvent event, int x, int y) {
    super.onSceneTouchDown(event, x, y);
    GameManager gm = GameManager.getInstance();
    int day = gm.getDay();
    // Touches are divided by scale so the box bounds compare against unscaled coordinates; with
    // scale 2, a touch at (1200, 1200) becomes (600, 600) and lands in the first box.
    x /= scale;
    y /= scale;
    // Boxes are tested with else-if, so (150, 650), which lies in both the second and third box,
    // only ever reaches the second.
    if (x > 470 && y > 459 && x < 766 && y < 751) {
      switch(day){
      case 4:{
        if (!gm.day4Events.contains(Day4Event.clearKeyPuzzle)){
          startStory(40802);
        } else if (!gm.day4Events.contains(Day4Event.clearPiano)){
          startStory(40805);
        }
        break;
      }
      case 5:{
        if (gm.items.contains(Item.timeTable) && !gm.day5Events.contains(Day5Event.clearWaterPlant) && !startPending){
          startStory(50704);
        }
        break;
      }
      }
    } else if (x > 82 && y > 593 && x < 201 && y < 754){
      if (day==4 && !gm.day4Events.contains(Day4Event.clearKeyPuzzle)){
        startStory(40803);
      }
    } else if (x > 91 && y > 224 && x < 314 && y < 723){
      // On day 4 the exit needs clearPianoMes; after day 4 it needs startPending; before day 4 it
      // stays shut.
      if (day==4 ? gm.day4Events.contains(Day4Event.clearPianoMes) : day>4 && startPending){
        mapActivity.startScene(Scene04_5.class);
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
    GameManager gm = GameManager.getInstance();
    // On day 4 the alternate scene image is used once clearPiano is set; every other case uses
    // scene04_2_0.
    if (gm.getDay()==4 && gm.day4Events.contains(Day4Event.clearPiano)){
      return "scene04_2_1";
    }
    return "scene04_2_0";
  }

  @Override
  public int getSceneNumber() {
    return 4002;
  }

}
