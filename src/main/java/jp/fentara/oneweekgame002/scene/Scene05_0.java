/*
 * Chooses what plays in this scene from the day, the clock minutes and GameManager flags: a story,
 * a user message, or nothing. checkPendingStory tests its conditions top to bottom and stops at
 * the first match, so earlier checks shadow later ones. Most days show a message picked by
 * half-open time ranges. Stories 10201 and 20202 add flags and save, while 20201 launches the
 * polyomino puzzle at stage 0 without saving.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Day3Event;
import jp.fentara.oneweekgame002.GameManager.Day5Event;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.PolyominoActivity;

public class Scene05_0 extends BaseSceneActivity {
  
  @Override
  public void onStoryFinished(final int storyId) {
    super.onStoryFinished(storyId);
    GameManager gm=GameManager.getInstance();
    // Flag cases break to gm.save(); the puzzle launch and other ids return without saving.
    switch (storyId){
    case 10201: {
      gm.day1Events.add(Day1Event.meetEsmond);
      break;
    }
    case 20201: {
      Intent it = new Intent(this, PolyominoActivity.class);
      it.putExtra("stage", 0);
      startActivity(it);
      return;
    }
    case 20202: {
      gm.day2Events.add(Day2Event.showClearPolyomioMes);
      break;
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
    int day = gm.getDay();
    int time = gm.getClockMinutes();
    switch (day) {
      case 1:{
        if (gm.day1Events.contains(Day1Event.meetMarcus)) {
          if (! gm.day1Events.contains(Day1Event.meetEsmond)) {
            // LeroyTweet1 is saved right away, so the tweets for 101 load once per save even if
            // 10201 is interrupted.
            if (!gm.day1Events.contains(Day1Event.LeroyTweet1)) {
              gm.loadStoryTweets(101);
              gm.day1Events.add(Day1Event.LeroyTweet1);
              gm.save();
            }
            startStory(10201);
            return true;
          } else if (time>=420 && time<780){
            startUserMessage(5, 101);
            return true;
          } else if (time>=1080 && time<1380){
            startUserMessage(5, 102);
            return true;
          }
        }
        // This applies on day 1 whether or not meetMarcus is set.
        if (time>=780 && time<1080){
          startUserMessage(6, 102);
          return true;
        }        
        break;
      }
      case 2: {
        // 20201 is offered on each check until clearPolyomio is set, then 20202 plays once.
        if (gm.day2Events.contains(Day2Event.listenRadio) && !gm.day2Events.contains(Day2Event.clearPolyomio)){
          startStory(20201);
          return true;
        }
        if (gm.day2Events.contains(Day2Event.clearPolyomio) && !gm.day2Events.contains(Day2Event.showClearPolyomioMes)){
          startStory(20202);
          return true;
        }
        if (time>=420 && time<960){
          startUserMessage(5, 201);
          return true;
        }
        if (time>=960 && time<1440){
          startUserMessage(5, 202);
          return true;
        }
        break;
      }
      case 3: {
        if (time>=360 && time<780){
          startUserMessage(5, 301);
          return true;
        }
        if (time>=780 && time<1380){
          // Message 303 replaces 302 when either circuitBlock4 is held or circuitVoiceChanger is
          // set.
          startUserMessage(5, (gm.items.contains(Item.circuitBlock4) || gm.day3Events.contains(Day3Event.circuitVoiceChanger))?303:302);
          return true;
        }
        if (time>=1380 && time<1440){
          startUserMessage(5, 304);
          return true;
        }
        break;
      }
      case 4:{
        if (time>=420 && time<1140){
          startUserMessage(5, 401);
          return true;
        }
        if (time>=1140 && time<1200){
          startUserMessage(6, 409);
          return true;
        }
        if (time>=1200 && time<1440){
          startUserMessage(5, 402);
          return true;
        }
        break;
      }
      case 5:{
        if (time>=420 && time<1440){
          // Message 502 replaces 501 when circuitBlock5 is held or circuitSiren is set.
          startUserMessage(5, (gm.items.contains(Item.circuitBlock5) || gm.day5Events.contains(Day5Event.circuitSiren))?502:501);
          return true;
        }
        break;
      }
      case 6:{
        if (time>=360 && time<480){
          startUserMessage(5, 601);
          return true;
        }
        if (time>=480 && time<600){
          startUserMessage(6, 602);
          return true;
        }
        // Times 600 to 779 on day 6 match no range, so nothing plays.
        if (time>=780 && time<1440){
          startUserMessage(5, 604);
          return true;
        }
        break;
      }
      case 7:{
        if (time>=420 && time<1440 && !gm.day7Events.contains(Day7Event.sawPicture)){
          startUserMessage(5, 701);
          return true;
        }
        break;
      }
    }
    return false;
  }

  @Override
  public String getSceneName() {
    return "scene05_0";
  }

  @Override
  public int getSceneNumber() {
    return 5000;
  }

}
