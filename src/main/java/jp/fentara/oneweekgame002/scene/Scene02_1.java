/*
 * Runs the day-7 underground path puzzle: each tap on the left, centre or right band advances
 * stepIndex and plays a fade-and-zoom transition to the next view. If every tap matches
 * expectedSequence, the fifth tap shows the scene02_1_1 image and sets waitingForGakubuchi, and
 * the sixth records clearUnderPath and moves to Scene02_3. One wrong tap clears onExpectedPath for
 * the rest of the attempt, and checkPendingStory resets the path state. animating blocks touches
 * from the start of a transition until onAnimationEnd.
 */
package jp.fentara.oneweekgame002.scene;

import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day7Event;

public class Scene02_1 extends BaseSceneActivity {
	/**
	 * One direction per step; e.g. taps left, centre, right, left, right, left solve it, and
	 * indices 4 and 5 get special handling in onSceneTouchDown.
	 */
	static final int[] expectedSequence = {
		2, 1, 3, 2, 3, 2
	};
	
	int stepIndex;
	boolean onExpectedPath;		//!< 正しい方向を進んでいるか
	boolean animating;			//!< アニメーションしているか
	boolean waitingForGakubuchi;	//!< 額縁を待っているか
	
	@Override
	public void onStoryFinished(int storyId) {
		super.onStoryFinished(storyId);
		
		GameManager gm = GameManager.getInstance();
		
		switch (storyId) {
		case 70305:
			gm.day7Events.add(Day7Event.enterUnderPath);
			gm.save();
			break;
		case 70306:
			gm.day7Events.add(Day7Event.comeGakubuchi);
			gm.save();
			break;
		}
	}
		
	@Override
	public void onCandyClicked() {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();

		if (day == 7) {
			if (!gm.day7Events.contains(GameManager.Day7Event.clearUnderPath)) {
				useCandyForHint(7030);
			}
		}
	}
	
	@Override
	public boolean checkPendingStory() {
		if (super.checkPendingStory()) {
			return false;
		}
		
		// The attempt restarts from step 0 whenever the base class reports nothing pending.
		onExpectedPath = true;
		stepIndex = 0;
		animating = false;
		
		GameManager gm = GameManager.getInstance();
		if (!gm.day7Events.contains(Day7Event.enterUnderPath)) {
			startStory(70305);
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onSceneTouchDown(MotionEvent event, int sx, int sy) {
		if (animating) {
			return;
		}
		
		super.onSceneTouchDown(event, sx, sy);
		
		sx /= scale;
		sy /= scale;
		
		GameManager gm = GameManager.getInstance();
		
		if (gm.day7Events.contains(Day7Event.clearUnderPath)) {
			mapActivity.startScene(Scene02_3.class);
			return;
		}

		// タッチ位置から進む方向を決める (2:左 1:中央 3:右)
		int step = 0;
		if (sx > 0 && sy > 34 && sx < 200 && sy < 805) {
			step = 2;
		} else if (sx > 200 && sy > 34 && sx < 561 && sy < 805) {
			step = 1;
		} else if (sx > 561 && sy > 34 && sx < 768 && sy < 805) {
			step = 3;
		} else {
			if (sx > 102 && sy > 824  && sx < 213 && sy < 888) {
				// Picture 33 is shown only before the first step.
				if (stepIndex == 0) {
					showPicture(33);
				}
			}
			return;
		}
		

		/* 額縁が出ているときに中央をタッチしたら処理終了 */
		if (waitingForGakubuchi && step == 1) {
			// Story 70306 starts at most once here; after comeGakubuchi is recorded a centre tap
			// does nothing, and in both cases stepIndex does not advance.
			if (!gm.day7Events.contains(Day7Event.comeGakubuchi)) {
				startStory(70306);
			}
			return;
		}
		// Any left or right tap clears the frame state before the step is judged.
		waitingForGakubuchi = false;
		
		
		// After six steps without success, stepIndex stays past the array and every tap just shows
		// the default view.
		if (stepIndex < expectedSequence.length) {
			if (stepIndex == 4) {
				if (step == expectedSequence[stepIndex] && onExpectedPath) {
					showSceneImage("scene02_1_1", step);
					waitingForGakubuchi = true;
				} else {
					onExpectedPath = false;
					showDefaultImage(step);
				}
			} else if (stepIndex == 5) {
				if (step == expectedSequence[stepIndex] && onExpectedPath) {
					gm.day7Events.add(Day7Event.clearUnderPath);
					gm.save();
					mapActivity.startScene(Scene02_3.class);
				} else {
					onExpectedPath = false;
					showDefaultImage(step);
				}
			} else {
				if (step != expectedSequence[stepIndex]) {
					onExpectedPath = false;
				}
				showDefaultImage(step);
			}
			stepIndex++;
		} else {
			showDefaultImage(step);
		}
		
		
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		super.onAnimationEnd(animation);
		
		animating = false;
		GameManager gm = GameManager.getInstance();
		// The frame story starts from here after the zoom ends, so it plays over the new image
		// instead of during the transition.
		if (waitingForGakubuchi && !gm.day7Events.contains(Day7Event.comeGakubuchi)) {
			startStory(70306);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!keepBackHidden) {
				// Back returns to Scene02_0 and returns false unless keepBackHidden is set, in
				// which case the base class handles the key.
				mapActivity.startScene(Scene02_0.class);
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getSceneName() {
		return "scene02_1_2";
	}

	@Override
	public int getSceneNumber() {
		return 2001;
	}

	void showSceneImage(String sceneName, int direction) {
		animating = true;
		
		// 表示を現在の画像で上書き
		prevSceneBitmap = sceneBitmap;
		// The outgoing bitmap goes into a new overlay view, while the next image is decoded into
		// sceneView beneath it.
		prevSceneView = new ImageView(this);
		prevSceneView.setImageBitmap(prevSceneBitmap);
		
		// 次にデコードするのはまだ表示されていない画像なので、カレントスケールを計算し直す
		try (InputStream in = getAssets().open("gamedata/image/scene/" + sceneName + ".jpg")) {
			sceneBitmap = BitmapFactory.decodeStream(in, null, decodeOptions); 
		} catch (OutOfMemoryError e) {
			// 例外発生で前の画像を使い回し
			animating = false;
			// This early return leaves animating false and adds no overlay, so the previous image
			// stays on screen.
			return;
		} catch (IOException e) {
			// If the asset cannot be opened, sceneBitmap keeps the old bitmap and the transition
			// still plays over the same picture.
			e.printStackTrace();
		}
		sceneView.setImageBitmap(sceneBitmap);
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		int windowWidth = windowManager.getDefaultDisplay().getWidth();
		// The field scale is recomputed from the window width, and later touches are divided by
		// it; e.g. a 1080-pixel-wide window over a 720-pixel-wide bitmap gives 1.5.
		scale = (float)windowWidth / prevSceneBitmap.getWidth();
		
		// scaleをもとにサイズを決定
		prevSceneView.setScaleType(ImageView.ScaleType.FIT_START);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(prevSceneBitmap.getWidth() * scale), (int)(prevSceneBitmap.getHeight() * scale));
		lp.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		prevSceneView.setLayoutParams(lp);
		
		// 前画面を重ねて表示
		sceneLayout.addView(prevSceneView, 1);
		
		// アニメーションの位置
		float pivotx;
		float pivoty;
		// The pivot follows the tapped direction: left zooms from the left edge, right from the
		// right edge, centre from the middle; any other value uses the top-left corner.
		switch (direction) {
		case 1:
			pivotx = 0.5f;
			pivoty = 0.5f;
			break;
		case 2:
			pivotx = 0;
			pivoty = 0.5f;
			break;
		case 3:
			pivotx = 1.0f;
			pivoty = 0.5f;
			break;
		default:
		case 0:
			pivotx = 0;
			pivoty = 0;
			break;
		}
		
		AnimationSet anim = new AnimationSet(true);
		anim.setAnimationListener(this);
		Animation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(3000);
		alpha.setFillAfter(true);
		anim.addAnimation(alpha);
		// This local scale shadows the field set above, so the 3x zoom does not change the touch
		// scaling.
		Animation scale = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f, Animation.RELATIVE_TO_SELF, pivotx, Animation.RELATIVE_TO_SELF, pivoty);
		scale.setDuration(3000);
		
		anim.addAnimation(scale);
		
		prevSceneView.startAnimation(anim);
	}
	
	void showDefaultImage(int direction) {
		showSceneImage("scene02_1_0", direction);
	}

	@Override
	public boolean canShowCandy() {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// Matches onCandyClicked: the hint is offered on day 7 until clearUnderPath is set.
		if (day == 7 && !gm.day7Events.contains(Day7Event.clearUnderPath)) {
			return true;
		}
		return false;
	}	
}
