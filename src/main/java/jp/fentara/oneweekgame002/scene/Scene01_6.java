/*
 * Runs a second guest room across two days. On day 1, the first visit plays 10601, which records
 * enterRoom2. Touching the machine plays 10602, which opens TiltBlockActivity. Once clearTiltBlock
 * is set, checkPendingStory plays 10603, which records clearTiltBlockMessage and chains to 10604.
 * On day 2, between minutes 900 and 1440 after clearRadio and while circuitBlock2 is not held, a
 * blinking light overlay appears with story 20701. Touching it plays 20702, whose end hides the
 * light and records clearRoom. lightBitmap and lightView hold the overlay between showLight and
 * hideLight.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day1Event;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.puzzle.TiltBlockActivity;

/**
 * ゲストルーム3
 *
 */
public class Scene01_6 extends BaseSceneActivity {
	/**
	 * The decoded light image is reused on later showLight calls until hideLight resets it to
	 * null.
	 */
	private Bitmap lightBitmap = null;
	/**
	 * The overlay view stays non-null only while it is shown; hideLight removes it and sets it
	 * back to null.
	 */
	private ImageView lightView = null;
	
	@Override
	public void onStoryFinished(int storyId) {
		super.onStoryFinished(storyId);
		GameManager gm = GameManager.getInstance();
		switch (storyId) {
		case 10601: //1日目 ゲストルーム3に入る
			
			//ゲストルーム2に入れたフラグを立てる
			gm.day1Events.add(Day1Event.enterRoom2);
			gm.save();
			break;
			
		case 10602:
			//パズル画面に行く
			Intent intent = new Intent(this, TiltBlockActivity.class);
			startActivity(intent);
			break;
		case 10603:
			//箱に入っていたメッセージをクリア処理
			gm.day1Events.add(Day1Event.clearTiltBlockMessage);
			gm.save();
			
			//会話終了後の文
			startStory(10604);
			break;
			
		case 20702:
			hideLight();
			gm.day2Events.add(Day2Event.clearRoom);
			gm.save();
			break;
		}
	}
	
	@Override
	public boolean checkPendingStory() {
		if(!super.checkPendingStory()) {
			GameManager gm = GameManager.getInstance();
			int day = gm.getDay();
			// Clock minutes are compared with 15*60=900 and 24*60=1440, both inclusive.
			int minute = gm.getClockMinutes();
			if(day==1) { //1日目
				if(!gm.day1Events.contains(Day1Event.clearGuestroom)) {
					if(!gm.day1Events.contains(Day1Event.enterRoom2)) {
						//最初の一声
						startStory(10601);
						return true;
					} else if(gm.day1Events.contains(Day1Event.clearTiltBlock) && 
							!gm.day1Events.contains(Day1Event.clearTiltBlockMessage)) {
						startStory(10603);
						return true;
					}
				}
			} else if(day==2) { //2日目 ラジオクリア後
				// These three conditions are repeated in onSceneTouchDown, so the light and its
				// touch region appear under the same state.
				if(minute>=15*60 && minute<=24*60) {
					if(!gm.items.contains(Item.circuitBlock2)) {
						if(gm.day2Events.contains(Day2Event.clearRadio)) {
							showLight();
							startStory(20701);
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y) {
		super.onSceneTouchDown(event, x, y);
		int mx = (int)(x/scale);
		int my = (int)(y/scale);
		
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		int minute = gm.getClockMinutes();
		if(day==1) { //1日目
			//ゲストルームに入った後
			if(!gm.day1Events.contains(Day1Event.clearGuestroom)) {
				if(gm.day1Events.contains(Day1Event.enterGuestroom)) {
					//機械をクリック
					if(mx>(int)(580*0.8f) && my>617 && mx<634 && my<(int)(953*0.8f)) {
						int nextStoryId = !gm.day1Events.contains(Day1Event.clearTiltBlock)?
								10602 : //1回目
								10604; //2回目
						startStory(nextStoryId); 
						return;
					}
				}
			}
		} else if(day==2) {
			if(minute>=15*60 && minute<=24*60) {
				if(!gm.items.contains(Item.circuitBlock2)) {
					if(gm.day2Events.contains(Day2Event.clearRadio)) {
						// 275*0.8f=220, 894*0.8f=715.2 truncates to 715, and 342*0.8f=273.6
						// truncates to 273, giving x 221..272 and y 716..764. This lines up with
						// the light's 220/715 margins in showLight.
						if(mx>(int)(275*0.8f) && my>(int)(894*0.8f) && mx<(int)(342*0.8f) && my<765) {
							startStory(20702);
							return;
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACKボタンの処理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//復習アニメ中は処理しない
			if(rememberView == null) {
				mapActivity.startScene(Scene01_1.class);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public String getSceneName() {
		GameManager gm = GameManager.getInstance();
		int minute = gm.getClockMinutes();
		// The background depends only on the clock range, not on the day.
		if(minute >= 15*60 && minute<=24*60) {
			return "scene01_6_1";
		}
		return "scene01_6_0";
	}
	@Override
	public int getSceneNumber() {
		return 1006;
	}
	
	/**
	 * ライトを表示
	 */
	void showLight() {
		if(lightBitmap==null) {
			// The stream is closed by try-with-resources. On OutOfMemoryError, the method returns
			// before any view is added.
			try (InputStream in = getAssets().open("gamedata/image/scene/1_6light0.png")) {
				lightBitmap = BitmapFactory.decodeStream(
						in, 
						null, //Rect
						decodeOptions);
			} catch (OutOfMemoryError e) {
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The light is inserted into sceneLayout at the index indexAfterChild gives for sceneView,
		// which sets its stacking relative to that child.
		int bottom = indexAfterChild(sceneView);
		if(lightView==null) {
			lightView = new ImageView(this);
			lightView.setImageBitmap(lightBitmap);
			lightView.setScaleType(ImageView.ScaleType.FIT_START);
			// The bitmap size is scaled by scale/0.8. For example, a 100 px wide image at scale
			// 1.0 gives 125 px.
			int lw = (int) (lightBitmap.getWidth()*scale/0.8);
			int lh = (int) (lightBitmap.getHeight()*scale/0.8);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					lw, lh);
			// The margins are in design units through scaleValue and match the touch region tested
			// in onSceneTouchDown.
			params.setMargins(scaleValue(220), scaleValue(715), 0, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			lightView.setLayoutParams(params);
		}
		sceneLayout.addView(lightView, bottom);
		//解除前のアニメ
		Animation animation = new AlphaAnimation(  
                1.0f,  
                0.f );   
        animation.setDuration(500);
        // Alpha goes from 1 to 0 over 500 ms, repeating without end, which makes the light blink.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        lightView.startAnimation(animation);
	}
	
	/**
	 * ライトを非表示
	 */
	void hideLight() {
		if(lightView!=null) {
			Animation animation = new AlphaAnimation(  
	                1.0f,  
	                0.f );   
	        // A zero-length, non-repeating animation replaces the endless blink on the view before
	        // it is removed.
	        animation.setDuration(0);
	        animation.setRepeatCount(0);
	        lightView.startAnimation(animation);
			
			sceneLayout.removeView(lightView);
			// Clearing both fields makes the next showLight decode the image and build the view
			// again.
			lightView= null;
			lightBitmap = null;
		}
	}
}
