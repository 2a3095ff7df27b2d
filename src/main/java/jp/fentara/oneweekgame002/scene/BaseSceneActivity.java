/*
 * Runs one game scene as a child of the map activity. It lays out a width-scaled background and a
 * stack of overlays in one RelativeLayout, where child order sets drawing order: background at 0,
 * then the remember badge, a picture or speaker portrait, the message box, the name plate and
 * text, and the cursor. Scripted dialogue is loaded from XML assets into messages and shown one
 * entry per tap on the message box. Entries starting with "#" run game commands instead of showing
 * text, and story ends call finish hooks that record day events in GameManager and save. Scene
 * changes fade the old bitmap out above the new one, and sceneFading blocks overlapping changes
 * until onAnimationEnd recycles the old image. Subclasses supply the scene asset name and number
 * and override the touch, step and finish hooks; bindButtons must run before any story starts,
 * because hideBackButton and disableItemButton use the map activity's controls without null
 * checks.
 */
package jp.fentara.oneweekgame002.scene;

import data.ChoiceEntry;
import data.ItemInfo;
import model.StoryMessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.fentara.oneweekgame002.BillingManager;
import jp.fentara.oneweekgame002.BillingManager.PurchaseCallback;
import jp.fentara.oneweekgame002.BlueprintActivity;
import jp.fentara.oneweekgame002.CandyView;
import jp.fentara.oneweekgame002.ClockView;
import jp.fentara.oneweekgame002.DayClearActivity;
import jp.fentara.oneweekgame002.DayStartActivity;
import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.GameManager.Day2Event;
import jp.fentara.oneweekgame002.GameManager.Day3Event;
import jp.fentara.oneweekgame002.GameManager.Day6Event;
import jp.fentara.oneweekgame002.GameManager.Day7Event;
import jp.fentara.oneweekgame002.GameManager.Item;
import jp.fentara.oneweekgame002.HintActivity;
import jp.fentara.oneweekgame002.MapActivity;
import jp.fentara.oneweekgame002.MovieActivity;
import jp.fentara.oneweekgame002.R;
import jp.fentara.oneweekgame002.puzzle.AttacheCaseActivity;
import jp.fentara.oneweekgame002.puzzle.CircuitBlockActivity;
import jp.fentara.oneweekgame002.puzzle.MapPuzzleActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Touches on the background, picture and message box all come through onTouch, both fade
 * animations report to onAnimationEnd, and billing results arrive through PurchaseCallback.
 */
public abstract class BaseSceneActivity extends Activity
	implements View.OnTouchListener, Animation.AnimationListener, PurchaseCallback {
	private static final String LOG_TAG = "a";
	
	/**
	 * Set by loadScaledBitmap only when adjustBounds is true, as display width divided by the
	 * asset's full pixel width. For example, a 960-wide scene on a 720-wide display gives 0.75.
	 * Every overlay size, padding and text size is multiplied by it, so it always follows the most
	 * recently loaded scene image.
	 */
	public float scale;
	protected MapActivity mapActivity;
	public RelativeLayout sceneLayout;
	/**
	 * The bitmap currently shown in sceneView. During a fade, prevSceneBitmap and prevSceneView
	 * hold the outgoing image until onAnimationEnd removes and recycles them.
	 */
	protected Bitmap sceneBitmap = null;
	public ImageView sceneView = null;
	public Bitmap prevSceneBitmap = null;
	public ImageView prevSceneView = null;
	private Bitmap pictureBitmap = null;
	public ImageView pictureView = null;
	/**
	 * -1 means no picture is shown. showPicture returns early when asked for the id already held.
	 */
	private int pictureId = -1;
	private Bitmap messageBitmap = null;
	private ImageView messageView = null;
	private TextView messageText = null;
	/**
	 * Armed in onCreate and onResume. The global layout listener fires on every layout pass, and
	 * this flag lets it call onLayoutReady only once per arming.
	 */
	private boolean layoutPending = false;
	private Bitmap cursorBitmap = null;
	private ImageView cursorView = null;
	private AnimationDrawable rememberAnim = null;
	protected ImageView rememberView = null;
	/**
	 * Holds 200 until showMessageView replaces it with the scaled height of the message box image.
	 */
	int messageHeight = 200;
	/**
	 * The hint most recently passed to useCandyForHint. Both the spend dialog and
	 * startHintActivity read it.
	 */
	int hintId = 0;
	
	// ユーザー表示のためのパラメータ
	private int userId = -1;
	private ImageView userView = null;
	private Bitmap userBitmap = null;
	private TextView speakerText = null;
	private Bitmap speakerBackBitmap = null;
	private ImageView speakerBackView = null;
	
	/**
	 * True from the start of a scene change until its animation ends, or until the change fails or
	 * finishes without a fade. While it is set, showScene and changeScene return without doing
	 * anything.
	 */
	protected boolean sceneFading = false;
	/**
	 * Only showScene sets this, so onSceneFadeDone runs after showScene's shake-fade but not after
	 * changeScene's fade.
	 */
	private boolean transitioning = false;
	/**
	 * Set when changeScene fades while the remember badge is up. The badge is removed for the fade
	 * and put back by onAnimationEnd.
	 */
	private boolean rememberPending = false;
	
	final int maxCount = 30;
	/**
	 * Number of entries in messages after the last load. Story progress compares messageIndex
	 * against it.
	 */
	public int messageCount = 0;
	/**
	 * At most one of userStoryId and storyId is not -1, because each start method clears the
	 * other. isStoryActive treats either one as a running story.
	 */
	public int userStoryId = -1;
	public int storyId = -1;
	/**
	 * Index of the next entry to show. showUserMessage moves it past "#" commands, and callers add
	 * one after each shown text.
	 */
	private int messageIndex = 0;
    public ArrayList<StoryMessage> messages;
	private Button backButton;
	private Button itemButton;
	/**
	 * True while a story hides the back button. The back key then offers to quit the game instead
	 * of returning to the map.
	 */
	protected boolean backHidden;
	/**
	 * When set, showBackButton does nothing, so back stays hidden after stories end.
	 */
	protected boolean keepBackHidden;
	/**
	 * Item choices cached by updateItemButton. The item dialog builds its labels from this list
	 * and maps the tapped row back through it.
	 */
	private ArrayList<ChoiceEntry> items;
	private CandyView candyView;
	protected boolean mapLocked = false;
	
	final String selectUserKey = "selectUser";
	final String selectItemKey = "selectItem";
	final String userIdKey = "userIDKey";
	final String backImgPathKey = "backImgPath";
	final String clearPuzzleKey = "clearPuzzleKey";
	/**
	 * The only key here that is read, in onPostResume.
	 */
	final String quizErrorKey = "quizErrorKey";
	
	final Class<?>[] sceneClasses = new Class[] {Scene01_0.class, Scene01_1.class, Scene01_2.class,
			Scene01_3.class, Scene01_4.class, Scene01_5.class, Scene01_6.class, Scene01_7.class, Scene01_8.class,
			Scene01_10.class, Scene01_11.class, Scene01_12.class, Scene02_0.class, Scene02_1.class,
			Scene02_3.class, Scene02_4.class, Scene03_0.class, Scene03_1.class, Scene04_0.class, Scene04_1.class,
			Scene04_2.class, Scene04_3.class, Scene04_4.class, Scene04_5.class, Scene04_6.class, Scene04_7.class,
			Scene05_0.class, Scene06_0.class, Scene06_1.class, Scene07_0.class, Scene08_0.class, Scene08_1.class,
			Scene09_0.class, Scene09_1.class, Scene10_0.class, Scene11_0.class, Scene12_0.class};
	final float fadeStep = 0.1f;
	
	/**
	 * Switches the background with a quick shake-fade. The old bitmap goes into a new view just
	 * above sceneView, the new image is set underneath, and the old view fades out over 100 ms
	 * while jittering sideways. The duration is fixed at 100 ms whatever fadeTime holds.
	 */
	public void showScene(String fileName, float fadeTime) {
		if(sceneFading) {
			return;
		}
		sceneFading = true;
		// Drops any badge restart left by an earlier changeScene, so this fade's end does not
		// bring the badge back.
		rememberPending = false;
		
		// 前の画面を表示
		prevSceneBitmap = sceneBitmap;
		prevSceneView = new ImageView(this);
		prevSceneView.setImageBitmap(prevSceneBitmap);
		
		// 次の画面を読み込み
		sceneBitmap = loadScaledBitmap("gamedata/image/scene/" + fileName + ".jpg", true);
		if(sceneBitmap == null) {
			// The image did not load: the scene keeps its image and takes the next change.
			sceneBitmap = prevSceneBitmap;
			sceneFading = false;
			return;
		}
		sceneView.setImageBitmap(sceneBitmap);
		
		// 前の画面を上に置く
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // This local shadows the scale field. The bitmap was already resized to display width, so
        // the ratio is normally 1, and the cap keeps the view from being sized wider than the
        // bitmap.
        float scale = Math.min(1.0f,(float)wm.getDefaultDisplay().getWidth()
        		/prevSceneBitmap.getWidth());
        
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int)(prevSceneBitmap.getWidth()*scale),
				(int)(prevSceneBitmap.getHeight()*scale));
		lp.addRule(RelativeLayout.ALIGN_TOP, -1);
		prevSceneView.setScaleType(ImageView.ScaleType.FIT_START);
		prevSceneView.setLayoutParams(lp);
		// Index 1 places the old image directly over the background at 0 and below every overlay.
		sceneLayout.addView(prevSceneView, 1);
		transitioning = true;
		
		// アニメーションを設定する。
		AnimationSet as = new AnimationSet(true);
		// The listener is set on the set as a whole, so onAnimationEnd does the cleanup once both
		// parts finish.
		as.setAnimationListener(this);
		
		Animation anim = new AlphaAnimation(1, 0);
		anim.setDuration(100);
		anim.setFillAfter(true);
		as.addAnimation(anim);

		anim = new TranslateAnimation(0, 5, 0, 0);
		anim.setDuration(100);
		// The 5-pixel horizontal offset swings back and forth five times within the 100 ms.
		anim.setInterpolator(new CycleInterpolator(5));
		as.addAnimation(anim);
		
		prevSceneView.startAnimation(as);
	}
	
	/**
	 * Shows picture idx above the background and remember badge and below the message box, first
	 * removing any picture, portrait, text box and cursor. Id 8 loads "pic08.png". An id of -1
	 * only clears.
	 */
	public void showPicture(int idx) {
		if(pictureId == idx) {
			return;
		}
		
		clearPicture();
		clearMessageViews();
		
		pictureId = idx;

		// indexAfterChild gives the slot right after the background; the badge, when present,
		// takes that slot and pushes the picture one higher.
		int index = indexAfterChild(sceneView);
		
		// rememberViewチェック
		if(rememberView != null) {
			index += 1;
		}
		
		if(pictureId != -1){
			// Picture画像の表示
			String imgFileName = String.format("pic%02d.png", pictureId);
	            	
			pictureBitmap = loadScaledBitmap("gamedata/image/picture/" + imgFileName, false);
			if(pictureBitmap == null) {
				return;
			}
	        
	        if(pictureView == null) {
		        pictureView = new ImageView(this);
		        pictureView.setImageBitmap(pictureBitmap);
				pictureView.setScaleType(ImageView.ScaleType.FIT_START);
				// Outside a story, tapping the picture closes it through onPictureTouched. During
				// a story it takes no touches, so taps reach the message box and advance the
				// dialogue.
				if(storyId == -1) {
					pictureView.setOnTouchListener(this);
				} else {
					pictureView.setOnTouchListener(null);
				}
	        }
	        sceneLayout.addView(pictureView, index);
        }
	}
	
	/**
	 * Recycles the picture bitmap with its view. pictureId always returns to -1, so the next
	 * showPicture call redraws whatever id it gets.
	 */
	public void clearPicture() {
    	if(pictureView != null) {
    		sceneLayout.removeView(pictureView);
    		pictureView.setImageDrawable(null);
    		pictureView = null;
    		pictureBitmap.recycle();
    		pictureBitmap = null;
    	}
    	pictureId = -1;
    }

	/**
	 * Shows the portrait for a speaker. The file number is the id plus one, so speaker 0 loads
	 * "user01.png". Nothing is drawn while a picture is up, because the picture takes the same
	 * layer.
	 */
	public void showUserImage(int userId) {
		Log.v(LOG_TAG, "showUser");
		
		// idxが同じ場合は表示しない
		if(this.userId == userId) {
			return;
		}
		
		// メッセージビューのクリア
		clearMessageViews();
		
		this.userId = userId;
	
		int index = indexAfterChild(sceneView);
		
		// rememberViewチェック
		if(rememberView != null) {
			index += 1;
		}
		
		// A userId of -1 means narration: the old portrait is gone and no new one is drawn.
		if(this.userId != -1 && pictureView == null) {
			// ユーザー画像を読込
			
			if(userBitmap == null) {
				String imgFileName = String.format("user%02d.png", this.userId+1);
				userBitmap = loadScaledBitmap("gamedata/image/user/" + imgFileName, false);
				if(userBitmap == null) {
					return;
				}
			}
	        
			if(userView == null) {
				userView = new ImageView(this);
				userView.setImageBitmap(userBitmap);
				userView.setScaleType(ImageView.ScaleType.FIT_START);
	        }
	        sceneLayout.addView(userView, index);
        }
	    
	}
	
	/**
	 * Removes the cursor, portrait, message box, text and name plate. Only the portrait bitmap is
	 * recycled; the box and plate bitmaps stay cached for reuse until onDestroy.
	 */
	private void clearMessageViews() {
		// カーソルのクリア
	    clearCursor();
	    
	    if(userView != null) {
		    sceneLayout.removeView(userView);
		    userView.setImageDrawable(null);
		    userView = null;
		    if(userBitmap != null) {
		    	userBitmap.recycle();
		    	userBitmap = null;
		    }
	    }
	    userId = -1;
	    
	    if(messageView != null) {
	    	sceneLayout.removeView(messageView);
	    	messageView.setImageDrawable(null);
	    	messageView = null;
	    }
	    if(messageText != null) {
		    sceneLayout.removeView(messageText);
		    messageText = null;
	    }
	    if(speakerText != null) {
		    sceneLayout.removeView(speakerText);
		    speakerText = null;
	    }
	    if(speakerBackView != null) {
		    sceneLayout.removeView(speakerBackView);
		    speakerBackView.setImageDrawable(null);
		    speakerBackView = null;
	    }
	}
	
	/**
	 * Shows the first non-command entry at or after idx. Callers pass messageIndex, because the
	 * loop advances messageIndex itself. For example, with entries "#PLAYSOUND 3" and "Hello" and
	 * messageIndex 0, the sound plays, messageIndex becomes 1, "Hello" is shown, true is returned,
	 * and the caller moves to 2. Returns false when nothing is shown.
	 */
	public boolean showUserMessage(int idx) {
		Log.v(LOG_TAG, "showUserMessage");

		if(idx >= messageCount) {
			return false;
		}
		
		StoryMessage sm = messages.get(idx);
		clearCursor();
		
		// #から始まるものはメッセージの代わりに特殊な意味を持つ
		while(sm.text != null && sm.text.length() != 0 && sm.text.startsWith("#")) {
			handleCommand(sm.text);
			messageIndex++;
			if(messageIndex >= messageCount) {
				// If commands run to the end, the story finishes here just as in advanceStory. The
				// id is cleared before the hook, so isStoryActive is false while it runs and it
				// can start another story.
				if(storyId != -1) {
					int story = storyId;
					storyId = -1;
					showBackButton();
					updateItemButton();
		    		onStoryFinished(story);
		    	} else if(userStoryId != -1) {
		    		int story = userStoryId;
		    		// Taken before clearMessageViews, which resets userId to -1.
		    		int user = userId;
		    		userStoryId = -1;
		    		// The message box is cleared, and Back and the items come back.
		    		clearMessageViews();
		    		showBackButton();
		    		updateItemButton();
		    		onUserPartFinished(user, story);
		    	}
				return false;
			}
			sm = messages.get(messageIndex);
		}
		
		// Compared before showUserImage changes userId. The name plate is drawn only for a new
		// speaker, and it survives between lines of the same speaker because the box is not
		// rebuilt.
		boolean changeUser = userId != sm.userId;
		// ユーザー画像を読込
		showUserImage(sm.userId);
		
	    // メッセージビューの読込
		showMessageView();
		
		// テキストを設定
		messageText.setText(GameManager.getInstance().formatWithPlayerName(sm.text));
		
		// ユーザー名を表示
		if(changeUser) {
			showSpeakerName(sm.userId);
		}
	    
		showCursor();
		return true;
	}
	
	/**
	 * Matches commands by prefix and ignores unknown ones. For #SHOWTEXT, everything after the
	 * prefix, including a leading space, is toasted as is.
	 */
	private void handleCommand(String command) {
		GameManager gm = GameManager.getInstance();
		if(command.startsWith("#SHOWTEXT")) {
			Toast.makeText(this, command.substring("#SHOWTEXT".length()), Toast.LENGTH_LONG).show();
		} else if(command.startsWith("#PLAYSOUND")) {
			int soundId = parseIntArg(command, "#PLAYSOUND");
			gm.playSe(this, soundId);
		} else if(command.startsWith("#GETITEM")) {
			int itemId = parseIntArg(command, "#GETITEM");
			giveItem(itemId);
		} else if(command.startsWith("#DELITEM")) {
			int itemId = parseIntArg(command, "#DELITEM");
			removeItem(itemId);
		} else if(command.startsWith("#SHOWPICTURE")) {
			int imgId = parseIntArg(command, "#SHOWPICTURE");
			showPicture(imgId);
		} else if(command.startsWith("#HIDEPICTURE")) {
			clearPicture();
		} else if(command.startsWith("#CHANGEBACK")) {
			int picId = parseIntArg(command, "#CHANGEBACK");
			changeBackground(picId);
		}
	}

	/**
	 * Removes the prefix and every space before parsing, so "#GETITEM 12" gives 12. A non-numeric
	 * argument throws NumberFormatException, which nothing here catches.
	 */
	private int parseIntArg(String command, String prefix) {
		String val = command.substring(prefix.length()).replace(" ", ""); 
		return Integer.parseInt(val);
	}
	
	/**
	 * Draws the name plate just above the message image; ABOVE 1000 refers to the id given to
	 * messageView in showMessageView. The plate and the text share one LayoutParams, so the text
	 * lies on the plate. The name comes from the getUserInfo lookup that getItemText makes.
	 */
	private void showSpeakerName(int userId) {
		if(messageView == null) {
			return;
		}
		
		if(userId != -1) {
			// The plate and text go right after the box image, so they draw over the scene but
			// under the cursor.
			int index = indexAfterChild(messageView);
			// 話者の名前を表示
			if(speakerBackBitmap == null) {
				String nameBackFile = "nameback.png";
				try {
			    	speakerBackBitmap = BitmapFactory.decodeStream(
			    			getAssets().open("gamedata/image/" + nameBackFile));
			    	
			    } catch (OutOfMemoryError e) {
			    	return;
			    } catch (IOException e) {
					e.printStackTrace();
				}   	
			}

			int width = (int)(scale * speakerBackBitmap.getWidth());
			int height = (int)(scale * speakerBackBitmap.getHeight());
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		    lp.addRule(RelativeLayout.ABOVE, 1000);
		    
		    if(speakerBackView == null) {
			    speakerBackView = new ImageView(this);
			    speakerBackView.setImageBitmap(speakerBackBitmap);
			    speakerBackView.setScaleType(ImageView.ScaleType.FIT_START);
		    }
		    sceneLayout.addView(speakerBackView, index, lp);
		    // The text goes one slot above the plate so it draws on top of it.
		    index += 1;
		    
		    if(speakerText == null) {
			    speakerText = new TextView(this);
			    speakerText.setPadding((int)(38*scale), (int)(12 * scale), 
			    		(int)(10*scale), (int)(10 * scale));
			    speakerText.setTextColor(Color.rgb(255, 178, 178));
			    speakerText.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
			    // Takes 22 times scale, held between 13 and 16. For example, scale 0.5 gives 11,
			    // raised to 13, and scale 0.75 gives 16.5, lowered to 16.
			    float textSize = Math.max(13, Math.min(16, 22*scale));
				speakerText.setTextSize(textSize);
			    speakerText.setShadowLayer(1, 1, 1, Color.BLACK);
			    speakerText.setText(getItemText(userId));
		    }
    		sceneLayout.addView(speakerText, index, lp);
		}
	}
	
	/**
	 * Adds a blinking cursor at the bottom right of the layout, once per box. It fades from full
	 * to clear every 300 ms and repeats until clearCursor stops it.
	 */
	private void showCursor() {
		if(cursorView != null) {
			return;
		}
		
		if(cursorBitmap == null) {
			try {
		    	String imgFileName = "cursor.png";
		    	cursorBitmap = BitmapFactory.decodeStream(
		    			getAssets().open("gamedata/image/" + imgFileName), null, decodeOptions);
		    } catch (OutOfMemoryError e) {
		    	return;
		    } catch (IOException e) {
				e.printStackTrace();
			}   	
		}
		int index = indexAfterChild(messageView);
	    if(cursorView == null) {
		    cursorView = new ImageView(this);
		    cursorView.setImageBitmap(cursorBitmap);
		    cursorView.setScaleType(ImageView.ScaleType.FIT_START);
		    // Dividing by 0.8 makes the cursor slightly larger than plain scaling. For example, a
		    // 40-pixel image at scale 0.8 stays 40 pixels.
		    int width = (int)(cursorBitmap.getWidth() * scale / 0.8);
		    int height = (int)(cursorBitmap.getHeight() * scale / 0.8);
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		    cursorView.setLayoutParams(lp);
	    }
	    // Placed directly after the box image, so it sits above the box.
	    sceneLayout.addView(cursorView, index);
	    Animation anim = new AlphaAnimation(1, 0);
	    anim.setDuration(300);
	    anim.setRepeatCount(Animation.INFINITE);
	    anim.setInterpolator(new LinearInterpolator());
	    cursorView.startAnimation(anim);
	}
	
	private void clearCursor() {
	    if(cursorView != null) {
		    cursorView.clearAnimation();
		    sceneLayout.removeView(cursorView);
		    cursorView.setImageDrawable(null);
		    cursorView = null;
	    }
	}
	
	/**
	 * Set to RGB_565 in onCreate and used for the cursor decode.
	 */
	public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	/**
	 * Builds the message box once; it stays until clearMessageViews removes it. Its slot counts up
	 * from the background past each overlay present, so the box always draws above the badge, the
	 * picture and the portrait.
	 */
	private void showMessageView() {
		if(messageView != null) {
			return;
		}
		
		if(messageBitmap == null) {
			try {
		    	String imgFileName = "message.png";
		    	messageBitmap = BitmapFactory.decodeStream(
		    			getAssets().open("gamedata/image/" + imgFileName));
		    } catch (OutOfMemoryError e) {
		    	return;
		    } catch (IOException e) {
				e.printStackTrace();
			}   	
		}
		
		int index = indexAfterChild(sceneView);
		if(rememberView != null) {
			index += 1;
		}
		if(pictureView != null) {
			index += 1;
		}
		if(userView != null) {
			index += 1;
		}

		messageView = new ImageView(this);
		messageView.setImageBitmap(messageBitmap);
		messageView.setOnTouchListener(this);
		messageView.setScaleType(ImageView.ScaleType.FIT_START);
		// For example, a 960×260 image at scale 0.75 becomes a 720×195 box, and messageHeight
		// becomes 195.
		messageHeight = (int)(scale * messageBitmap.getHeight());
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	    		(int)(scale * messageBitmap.getWidth()),
	    		(int)(scale * messageBitmap.getHeight()));
	    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
	    messageView.setLayoutParams(lp);
	    // The speaker plate uses this id in its ABOVE rule to sit on top of the box.
	    messageView.setId(1000);
	    sceneLayout.addView(messageView, index);
	    index += 1;
	    
	    messageText = new TextView(this);
	    // The text shares the box's LayoutParams, so it covers exactly the box area, inset by the
	    // padding.
	    messageText.setLayoutParams(lp);
	    messageText.setPadding((int)(40 * scale), (int)(20 * scale), (int)(40 * scale), (int)(20 * scale));
	    messageText.setTextColor(Color.WHITE);
	    messageText.setTypeface(Typeface.MONOSPACE);
	    float textSize = Math.max(13, Math.min(16, 22*scale));
		messageText.setTextSize(textSize);
	    messageText.setShadowLayer(1, 1, 1, Color.BLACK);
	    sceneLayout.addView(messageText, index);
	    
	}
	
	/**
	 * Drops the running story without calling any finish hook. The box views stay, with their text
	 * blanked.
	 */
	private void resetStory() {
		storyId = -1;
		userStoryId = -1;
		clearCursor();
		if(messages != null) {
			messages.clear();
		}
		messageCount = 0;
		messageIndex = 0;
		if(messageText != null) {
			messageText.setText("");
		}
	}
	
    /**
     * Loads an asset image sized to the display width. The first pass reads only the dimensions.
     * The second pass decodes with a whole-number subsample, and a matrix then scales the result
     * to exactly the display width. For example, a 1920-wide image on a 720 display samples by 2
     * to 960, then scales by 0.75 to 720. Returns null on a read failure or a second out-of-memory
     * error.
     */
    public Bitmap loadScaledBitmap(String fileName, boolean adjustBounds) {
    	
    	BitmapFactory.Options option = new BitmapFactory.Options();
    	option.inJustDecodeBounds = true;
    	InputStream is = null;
		try {
			is = getAssets().open(fileName);
		    BitmapFactory.decodeStream(is, null, option);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
    	
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		float displayWidth = wm.getDefaultDisplay().getWidth();
		if(adjustBounds) {
		    // Uses the full asset width, not the sampled one. With the 1920-wide image above,
		    // scale becomes 0.375.
		    this.scale = displayWidth / option.outWidth;
		}
	    
		// The division rounds down and never goes below 1, so an image narrower than the display
		// is decoded at full size and then scaled up.
		option.inSampleSize = Math.max(1, (int)(option.outWidth/displayWidth));
		
		option.inJustDecodeBounds = false;
		option.inPreferredConfig = Bitmap.Config.RGB_565;
		
		Bitmap bitmap;
		try {
			is = getAssets().open(fileName);
	    	bitmap = BitmapFactory.decodeStream(is, null, option);
	    
	    } catch (OutOfMemoryError e) {
	    	// After an out-of-memory error, one garbage collection and one retry are made before
	    	// giving up.
	    	System.gc();
	    	try {
				is = getAssets().open(fileName);
		    	bitmap = BitmapFactory.decodeStream(is, null, option);
				
		    } catch (OutOfMemoryError e2) {
		    	// ダメだったらあきらめる
		    	return null;
		    } catch (IOException e1) {
				e1.printStackTrace();
				return null;
			}    	
	    } catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}   	
		if(bitmap == null) {
			return null;
		}
		
		int width = bitmap.getWidth(); 
		int height = bitmap.getHeight();   
        float scaleWidth = displayWidth / width;    
        Matrix matrix = new Matrix();     
        matrix.postScale(scaleWidth, scaleWidth);   
        Bitmap resizedBitmap = Bitmap.createBitmap(
        		bitmap, 0, 0, width, height, matrix, true);   
        return resizedBitmap; 
    }

	/**
	 * Needs a ready GameManager with a day other than 0, or the activity finishes. The window
	 * feature is requested before setContentView, which Android requires. getParent is cast to
	 * MapActivity, so this activity must run embedded in the map activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene);
		
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		sceneLayout = (RelativeLayout)findViewById(R.id.scene_view);
		mapActivity = (MapActivity)getParent();
		
        GameManager gm = GameManager.getInstance();
		if(gm == null || gm.initialized == false || gm.getDay() == 0) {
			finish();
			return;
		}
		
        // If the background fails to load, sceneView stays null and no layout listener is added,
        // so onLayoutReady never runs.
        sceneBitmap = loadScaledBitmap("gamedata/image/scene/" + getSceneName() + ".jpg", true);
        if(sceneBitmap == null) {
			return;
		}
        
        sceneView = new ImageView(this);
        sceneView.setImageBitmap(sceneBitmap);
		sceneView.setOnTouchListener(this);
		sceneView.setScaleType(ImageView.ScaleType.FIT_START);
        
	    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        float scale = Math.min(1.0f,(float)wm.getDefaultDisplay().getWidth()
        		/sceneBitmap.getWidth());
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	    		(int)(sceneBitmap.getWidth()*scale), (int)(sceneBitmap.getHeight()*scale));
	    lp.addRule(RelativeLayout.ALIGN_TOP, -1);
	    sceneView.setLayoutParams(lp);
		// Index 0 keeps the background below everything added later.
		sceneLayout.addView(sceneView, 0);
		
		layoutPending = true;
		sceneLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(layoutPending) {
					layoutPending = false;
					onLayoutReady();
				}
			}
		});
	}

	public abstract String getSceneName();
	
	/**
	 * Runs after the first layout following onCreate or onResume. It starts from an empty message
	 * area and refreshes the candy count before resuming any pending story and choosing the music,
	 * so a story shown by checkPendingStory builds fresh views.
	 */
	void onLayoutReady() {
		rememberPending = false;
	    clearMessageViews();
	    if(candyView != null) {
	    	candyView.updateCount();
	    }
		
		checkPendingStory();
		playSceneBgm();
	}

	/**
	 * For example, with scale 0.75, scaleValue(100) returns 75.
	 */
	public int scaleValue(float orig) {
		return (int)(scale * orig);
	}

	
	/**
	 * The billing manager is created on first purchase and kept in GameManager.pendingScene, where
	 * the lifecycle methods below find it.
	 */
	void showBuyCandyDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(getParent());
		b.setMessage(getString(R.string.buy_candy));
		b.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				GameManager gm = GameManager.getInstance();
				if(gm.pendingScene == null) {
					gm.pendingScene = new BillingManager(BaseSceneActivity.this);
				}
				gm.pendingScene.purchaseCandy(mapActivity, BaseSceneActivity.this);
				dialog.dismiss();
			}
		});
		b.setNegativeButton (R.string.alert_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 何もしない
			}
		});
		b.setCancelable(true);
		AlertDialog alert = b.create();
		alert.show();
	}
	
	/**
	 * Yes spends the hint through useHint, refreshes the candy count and then opens the hint
	 * screen.
	 */
	void showUseCandyDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(getParent());
		b.setMessage(getString(R.string.use_candy));
		b.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				GameManager gm = GameManager.getInstance();
				gm.useHint(hintId);
				if(candyView != null) {
					candyView.updateCount();
				}
				dialog.dismiss();
				startHintActivity();
			}
		});
		b.setNegativeButton (R.string.alert_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 何もしない
			}
		});
		b.setCancelable(true);
		AlertDialog alert = b.create();
		alert.show();
	}
	
	void hideBackButton() {
		backHidden = true;
		backButton.setVisibility(View.INVISIBLE);
	}
	
	void showBackButton() {
		if(keepBackHidden) {
			return;
		}
		
		backHidden = false;
		backButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The user part is read before messageIndex is reset. Back and items are locked for the story.
	 * If the part holds only commands, showUserMessage finishes it at once and the index is not
	 * advanced.
	 */
	public void startUserMessage(int user, int story) {
		Log.v(LOG_TAG, "startUserMessage");
		
		userStoryId = story;
		storyId = -1;
        loadUserPart(user, story);
		messageIndex = 0;
		hideBackButton();
		disableItemButton();
		
		if(showUserMessage(messageIndex)) {
	    	messageIndex++;
	    }
	}
	
	public void startItemStory(int story) {
		Log.v(LOG_TAG, "startStory");
		
		storyId = story;
		userStoryId = -1;
		loadItemStory(story);
		messageIndex = 0;
		hideBackButton();
		disableItemButton();
		
	    if(showUserMessage(messageIndex)) {
	    	messageIndex++;
	    }
	}
	
	/**
	 * Unlike the other two start methods, this one clears any picture first.
	 */
	public void startStory(int story) {
		Log.v(LOG_TAG, "startStory");
		
		clearPicture();
		storyId = story;
		userStoryId = -1;
		loadDayStory(story);
		messageIndex = 0;
		hideBackButton();
		disableItemButton();
		
	    if(showUserMessage(messageIndex)) {
	    	messageIndex++;
	    }
	}
    
    /**
     * Reads gamedata/message/userNN.xml; user 3 reads "user03.xml", with no offset, unlike the
     * portrait file number. Every <message> in the <part> whose id equals part is added, with its
     * value attribute as the text and user as the speaker, up to the closing </part>. Tags missing
     * an id or value reuse the last value read.
     */
    public void loadUserPart(int user, int part) {
    	String assetUserFile = String.format("gamedata/message/user%02d.xml", user);
    	messages = new ArrayList<StoryMessage>();
    	Integer partId = 0;
    	String messageString = "";
    	
    	try {
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		factory.setNamespaceAware(true);
    		XmlPullParser xmlpullparser = factory.newPullParser();
    		xmlpullparser.setInput(getAssets().open(assetUserFile), "UTF-8");
    		
    		int eventType = xmlpullparser.getEventType();
    		while (eventType != XmlPullParser.END_DOCUMENT) {
    			if (eventType == XmlPullParser.START_TAG) {
    				if (xmlpullparser.getName().equalsIgnoreCase("part")) {
    					for (int i = 0; i < xmlpullparser.getAttributeCount(); i++) {
    						if (xmlpullparser.getAttributeName(i).equalsIgnoreCase("id")) {
    							partId = Integer.parseInt(xmlpullparser.getAttributeValue(i));
    						}
    					}
    					// Matching happens on the part's start tag, so the first loop below does
    					// not advance, and the inner loop collects messages from here onward.
    					if (partId == part) {
	    			    	while (eventType != XmlPullParser.END_DOCUMENT &&
	    			    			eventType != XmlPullParser.START_TAG) {
	    			    		eventType = xmlpullparser.next();
	    			    	}
	    			    	while (eventType != XmlPullParser.END_DOCUMENT) {
	    			    		if (eventType == XmlPullParser.START_TAG) {
	    			    			if (xmlpullparser.getName().equalsIgnoreCase("message")) {
	    			    				for (int i = 0; i < xmlpullparser.getAttributeCount(); i++) {
	    			    					if (xmlpullparser.getAttributeName(i).equalsIgnoreCase("value")) {
	    			    						messageString = xmlpullparser.getAttributeValue(i);
	    			    					}
	    			    				}
	    			    				StoryMessage msg = new StoryMessage(user, messageString);
	    			    				messages.add(msg);
	    			    			}
	    			    		} else if (eventType == XmlPullParser.END_TAG &&
	    			    				xmlpullparser.getName().equalsIgnoreCase("part")) {
	    			    			// Returns as soon as the matching part closes, so later parts
	    			    			// in the file are never read.
	    			    			messageCount = messages.size();
	    							return;
	    			    		}
	    			    		eventType = xmlpullparser.next();
    			    		}
    					}
    				}
    			}
    			// The inner loop can reach the document end, and this stops the outer loop from
    			// calling next past it.
    			if (eventType == XmlPullParser.END_DOCUMENT) {
    				break;
    			}
    			eventType = xmlpullparser.next();
    		}
    	
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (XmlPullParserException e) {
    		e.printStackTrace();
    	}
    	
    	// Also reached on a missing file or a parse error, keeping any entries read before the
    	// failure.
    	messageCount = messages.size();

    }
    
    /**
     * Reads every <message> in gamedata/story/dayD/storyS.xml for the current day; day 3, story
     * 30503 reads "day3/story30503.xml". The id attribute gives the speaker and value the text,
     * and attributes missing from a tag keep the previous tag's values, starting from 0 and "".
     */
    public void loadDayStory(int story) {
    	int day = GameManager.getInstance().getDay();
    	String assetDayFile = String.format("gamedata/story/day%d/story%d.xml", day, story);
    	messages = new ArrayList<StoryMessage>();
    	Integer userId = 0;
    	String messageString = "";
    	
    	try {
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		factory.setNamespaceAware(true);
    		XmlPullParser xmlpullparser = factory.newPullParser();
    		xmlpullparser.setInput(getAssets().open(assetDayFile), "UTF-8");
    		
    		int eventType = xmlpullparser.getEventType();
    		while (eventType != XmlPullParser.END_DOCUMENT) {
    			if (eventType == XmlPullParser.START_TAG) {
    				if (xmlpullparser.getName().equalsIgnoreCase("message")) {
    					for (int i = 0; i < xmlpullparser.getAttributeCount(); i++) {
    						if (xmlpullparser.getAttributeName(i).equalsIgnoreCase("id")) {
    							userId = Integer.parseInt(xmlpullparser.getAttributeValue(i));
    						} else if (xmlpullparser.getAttributeName(i).equalsIgnoreCase("value")) {
    							messageString = xmlpullparser.getAttributeValue(i);
    						}
    					}
    					StoryMessage msg = new StoryMessage(userId, messageString);
    					messages.add(msg);
    				}
    			}
    			eventType = xmlpullparser.next();
    		}
    		
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (XmlPullParserException e) {
    		e.printStackTrace();
    	}
    	
    	messageCount = messages.size();
    }
    
	/**
	 * Same parsing as loadDayStory, but from gamedata/item/itemstoryNN.xml; story 1 reads
	 * "itemstory01.xml".
	 */
	public void loadItemStory(int story) {
    	String assetItemFile = String.format("gamedata/item/itemstory%02d.xml", story);
    	messages = new ArrayList<StoryMessage>();
    	Integer userId = 0;
    	String messageString = "";
    	
    	try {
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    		factory.setNamespaceAware(true);
    		XmlPullParser xmlpullparser = factory.newPullParser();
    		xmlpullparser.setInput(getAssets().open(assetItemFile), "UTF-8");
    		
    		int eventType = xmlpullparser.getEventType();
    		while (eventType != XmlPullParser.END_DOCUMENT) {
    			if (eventType == XmlPullParser.START_TAG) {
    				if (xmlpullparser.getName().equalsIgnoreCase("message")) {
    					for (int i = 0; i < xmlpullparser.getAttributeCount(); i++) {
    						if (xmlpullparser.getAttributeName(i).equalsIgnoreCase("id")) {
    							userId = Integer.parseInt(xmlpullparser.getAttributeValue(i));
    						} else if (xmlpullparser.getAttributeName(i).equalsIgnoreCase("value")) {
    							messageString = xmlpullparser.getAttributeValue(i);
    						}
    					}
    					StoryMessage msg = new StoryMessage(userId, messageString);
    					messages.add(msg);
    				}
    			}
    			eventType = xmlpullparser.next();
    		}
    		
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (XmlPullParserException e) {
    		e.printStackTrace();
    	}
    	
    	messageCount = messages.size();

    }

    /**
     * Walks the whole view tree and drops the image and background drawables of every view.
     */
    public static final void cleanupView(View view) {
       	if(view instanceof ImageButton) {
    		ImageButton imgbtn = (ImageButton)view;
    		imgbtn.setImageDrawable(null);
    	} else if(view instanceof ImageView) {
    		ImageView imgv = (ImageView)view;
    		imgv.setImageDrawable(null);
    	}
    	view.setBackgroundDrawable(null);
    	
    	if(view instanceof ViewGroup) {
	    	ViewGroup vg = (ViewGroup)view;
	    	int nr = vg.getChildCount();
	    	for(int i = 0; i < nr; i++) {
	    		View v = vg.getChildAt(i);
	    		cleanupView(v);
	    	}
    	}
    }

	/**
	 * Drawables are dropped from the whole tree before bitmaps are recycled, and the scene bitmap
	 * is recycled only after its view has let go of it.
	 */
	@Override
	public void onDestroy() {
		cleanupView(sceneLayout);
		ClockView cview = (ClockView)findViewById(R.id.clockview);
		if(cview != null) {
			cview.stop();
		}
		
	    clearMessageViews();
    	
	    BillingManager bm = GameManager.getInstance().pendingScene;
		if(bm != null) {
			bm.onResume();
		}
	    
	    // 画像の解放
	    if(sceneView != null) {
	    	sceneLayout.removeView(sceneView);
	    	sceneView.setImageDrawable(null);
	    	sceneView = null;
		    sceneBitmap.recycle();
		    sceneBitmap = null;
	    }
    	if(messageBitmap != null) {
    		messageBitmap.recycle();
	    	messageBitmap = null;
    	}
    	if(speakerBackBitmap != null) {
    		speakerBackBitmap.recycle();
	    	speakerBackBitmap = null;
    	}
    	if(cursorBitmap != null) {
    		cursorBitmap.recycle();
	    	cursorBitmap = null;
    	}
    	
    	if(rememberAnim != null) {
    		rememberAnim.stop();
    		rememberAnim = null;
    	}

		super.onDestroy();
	}

	/**
	 * finish() does not return, so the rest still runs. Re-arming layoutPending makes
	 * onLayoutReady run again, which resumes a story or day-3 event on return from another
	 * activity such as a puzzle.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.v(LOG_TAG, "onResume");
		GameManager gm = GameManager.getInstance();
        if(gm == null || gm.initialized == false || gm.getDay() == 0) {
			finish();
		}
        
        BillingManager bm = gm.pendingScene;
		if(bm != null) {
			bm.onPause(this);
		}
		
	    layoutPending = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		BillingManager bm = GameManager.getInstance().pendingScene;
		if(bm != null) {
			bm.attach(mapActivity, this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		BillingManager bm = GameManager.getInstance().pendingScene;
		if(bm != null) {
			bm.onDestroy();
		}
	}

	/**
	 * Always reports the touch as handled. Scene touches go to the subclass hooks only while no
	 * story is running; the message box and picture respond only to the first touch down.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		if (view == messageView) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				onMessageTouched(event, x, y);
		    }
		} else if(view == sceneView && isStoryActive() == false){
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				onSceneTouchDown(event, x, y);
		    } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
		    	onSceneTouchMove(event, x, y);
		    } else if(event.getAction() == MotionEvent.ACTION_UP) {
		    	onSceneTouchUp(event, x, y);
		    } else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
		    	onSceneTouchCancel(event, x, y);
		    }
		} else if(view == pictureView) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    	onPictureTouched(event, x, y);
		    }
		}
		return true;
	}
	
	public void onSceneTouchDown(MotionEvent event, int x, int y) {
	}

	public void onSceneTouchMove(MotionEvent event, int x, int y) {
	}

	public void onSceneTouchUp(MotionEvent event, int x, int y) {
	}

	public void onSceneTouchCancel(MotionEvent event, int x, int y) {
	}

	void startHintActivity() {
		Intent intent = new Intent(this, HintActivity.class);
		intent.putExtra("id", hintId);
	    startActivity(intent);
	}

	/**
	 * Serves both showScene and changeScene. The subclass hook runs while sceneFading is still
	 * true, so any showScene or changeScene call made from onSceneFadeDone returns without effect.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		sceneLayout.removeView(prevSceneView);
	    prevSceneView.setImageDrawable(null);
	    prevSceneView = null;
    	prevSceneBitmap.recycle();
    	prevSceneBitmap = null;
    	if(transitioning) {
    		transitioning = false;
    		onSceneFadeDone();
    	}
    	if(rememberPending) {
    		startRememberAnim();
    		rememberPending = false;
    	}
    	sceneFading = false;
	}
	public void onSceneFadeDone() {
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
	}


	@Override
	public void onAnimationStart(Animation animation) {
	}

	public void startDayStart() {
		startActivity(new Intent(this, DayStartActivity.class));
	}

	public void startDayClear() {
		startActivity(new Intent(this, DayClearActivity.class));
	}

	/**
	 * With fadeTime 0 the old bitmap is recycled and replaced at once, with no animation, and
	 * sceneFading is cleared right away. Otherwise the old image fades out over fadeTime seconds;
	 * 0.5 gives 500 ms.
	 */
	public void changeScene(String next, float fadeTime) {
		if(sceneFading) {
			return;
		}
		sceneFading = true;
		rememberPending = false;
		
		// 前の画面を表示
		if(fadeTime == 0) {
			sceneView.setImageDrawable(null);
			sceneBitmap.recycle();
			sceneBitmap = null;
			sceneFading = false;
		} else {
			prevSceneBitmap = sceneBitmap;
			prevSceneView = new ImageView(this);
			prevSceneView.setImageBitmap(prevSceneBitmap);
		}
		
		// 次の画面を読み込み
		sceneBitmap = loadScaledBitmap("gamedata/image/scene/" + next + ".jpg", true);
		if(sceneBitmap == null) {
			// The image did not load: a fade keeps the old image, and the next change is taken.
			sceneBitmap = prevSceneBitmap;
			sceneFading = false;
			return;
		}
		sceneView.setImageBitmap(sceneBitmap);
		
		if(fadeTime != 0) {
			// The badge is taken down during the fade and brought back by onAnimationEnd.
			if(rememberView != null) {
				rememberPending = true;
				clearRememberAnim();
			}
			
			// 前の画面を上に置く
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	        float scale = Math.min(1.0f,(float)wm.getDefaultDisplay().getWidth()
	        		/prevSceneBitmap.getWidth());
	        
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					(int)(prevSceneBitmap.getWidth()*scale),
					(int)(prevSceneBitmap.getHeight()*scale));
			lp.addRule(RelativeLayout.ALIGN_TOP, -1);
			prevSceneView.setScaleType(ImageView.ScaleType.FIT_START);
			sceneLayout.addView(prevSceneView, 1, lp);
			
			// アニメーションを設定する。
			Animation anim = new AlphaAnimation(1, 0);
			anim.setDuration((long)(fadeTime*1000));
			anim.setFillAfter(true);
			anim.setAnimationListener(this);
			
			prevSceneView.startAnimation(anim);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(LOG_TAG, "onPause");
	}
	
	/**
	 * The quiz error extra is shown once, then overwritten with -1 in the kept intent so later
	 * resumes do not toast again.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		Log.v(LOG_TAG, "onPostResume");
		Intent intent = getIntent();
		int quizKey = intent.getIntExtra(quizErrorKey, -1);
		if(quizKey != -1) {
			Toast.makeText(this, R.string.error_item, Toast.LENGTH_LONG).show();
			intent.putExtra(quizErrorKey, -1);
		}
	}

	/**
	 * A hint already bought opens for free. Otherwise, with candy left, the player is asked to
	 * spend one, and with none left is offered a purchase.
	 */
	public void useCandyForHint(int hintId) {
		this.hintId = hintId;
		
		GameManager gm = GameManager.getInstance();
		if(gm.hasUsedHint(hintId)) {
			startHintActivity();
		} else if(gm.hintRest > 0) {
			showUseCandyDialog();
		} else {
			showBuyCandyDialog();
		}
	}


	/**
	 * Shows the animated badge at the top right, just above the background, so pictures, portraits
	 * and the box draw over it. Its size is 100 times scale divided by 0.8; scale 0.8 gives 100
	 * pixels.
	 */
	public void startRememberAnim() {
		if(rememberView != null) {
			return;
		}
		int index = indexAfterChild(sceneView);
		if(rememberView == null) {
			if(rememberAnim == null) {
				rememberAnim = (AnimationDrawable)getResources()
						.getDrawable(R.drawable.remember_anim);
			}
			rememberView = new ImageView(this);
			rememberView.setImageDrawable(rememberAnim);
			rememberView.setScaleType(ImageView.ScaleType.FIT_START);
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		    		(int)(100 * scale / 0.8), (int)(100 * scale / 0.8));
		    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		    rememberView.setLayoutParams(lp);
		}
		sceneLayout.addView(rememberView, index);
		rememberAnim.start();
	}
	
	/**
	 * Returns the child slot after img, or -1 if img is not in the layout. addView treats -1 as
	 * "append at the end".
	 */
	protected int indexAfterChild(View img) {
		for(int i = 0; i < sceneLayout.getChildCount(); i++) {
			View child = sceneLayout.getChildAt(i);
			if(child == img) {
				return i+1;
			}
		}
		return -1;
	}
	
	/**
	 * Keeps the animation drawable for the next startRememberAnim.
	 */
	public void clearRememberAnim() {
		if(rememberView != null) {
			rememberAnim.stop();
			sceneLayout.removeView(rememberView);
			rememberView.setImageDrawable(null);
			rememberView = null;
		}
	}
	

    public void onPictureTouched(MotionEvent event, int x, int y){
    	clearPicture();
    }
	
	public void onMessageTouched(MotionEvent event, int x, int y) {
		advanceStory();
	}

	/**
	 * Called for each tap on the box. It shows the next text or, once the index reaches the count,
	 * clears the box and picture, restores back and items, and calls the finish hook with the id
	 * already cleared. The step hook gets the index of the shown entry, since showUserMessage has
	 * already skipped any commands. candyView must already be bound.
	 */
	public void advanceStory() {
		if(userStoryId != -1) {
	    	if(messageIndex < messageCount) {
			    if(showUserMessage(messageIndex)) {
				    onUserMessageStep(userId, userStoryId, messageIndex);
				    
				    messageIndex++;
			    }
	    	} else {
	    		int story = userStoryId;
	    		int user = userId;
	    		userStoryId = -1;
				clearMessageViews();
				clearPicture();
			    showBackButton();
			    updateItemButton();
			    
			    onUserPartFinished(user, story);
	    	}
	    } else if(storyId != -1) {
	    	if(messageIndex < messageCount) {
			    if(showUserMessage(messageIndex)) {
				    onStoryMessageStep(storyId, messageIndex);
				    
				    messageIndex++;
			    }
	    	} else {
	    		int story = storyId;
	    		storyId = -1;
				clearMessageViews();
				clearPicture();
			    showBackButton();
			    updateItemButton();
			    
			    onStoryFinished(story);
	    	}
		}
		
		if(canShowCandy()) {
	    	candyView.setVisibility(View.VISIBLE);
	    } else {
	    	candyView.setVisibility(View.INVISIBLE);
	    }
	}

	public boolean canShowCandy() {
		return false;
	}

	public boolean isStoryActive() {
		return storyId != -1 || userStoryId != -1;
	}

	public void onUserPartFinished(int userId, int part) {
	}

	/**
	 * Records the day event for each story handled here and saves. Story 30503 also removes the
	 * attache case, saves and opens the map puzzle, then returns. Other story ids return without
	 * saving.
	 */
	public void onStoryFinished(int story){
		GameManager gm = GameManager.getInstance();
		
		switch(story) {
		case 20904:
			gm.day2Events.add(Day2Event.circuitManualMes);
			break;
		case 30503:
			gm.day3Events.add(Day3Event.clearAttacheCaseMes);
			gm.items.remove(Item.attacheCase);
			gm.save();
			startActivity(new Intent(this, MapPuzzleActivity.class));
			return;
		case 30504:
			gm.day3Events.add(Day3Event.clearMapMes);
			break;
		case 30603:
			gm.day3Events.add(Day3Event.circuitVoiceChangerMes);
			break;
		case 30505:
			gm.day3Events.add(Day3Event.rememberBetsujin);
			break;
		default: 
			return;
		}
		
		gm.save();
	}
	
	public void onStoryMessageStep(int story, int step) {
	}
	
	public void onUserMessageStep(int user, int story, int step) {
	}

	public void startMovie() {
		Intent intent = new Intent(this, MovieActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	}
	
	/**
	 * Back during a story asks whether to quit and kills the process on yes. With no story
	 * running, it shows the map. The on-screen back button calls this only when back is not
	 * hidden, so it always leads to the map.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		if(mapActivity != null) {
		    	if(backHidden) {
		    		AlertDialog.Builder b = new AlertDialog.Builder(mapActivity);
			    	b.setMessage(R.string.alert_close_game);
			    	b.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			moveTaskToBack(true);
			    			android.os.Process.killProcess(android.os.Process.myPid());
			    			finish();
			    		}
			    	});
			    	b.setNegativeButton (R.string.alert_no, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			// 何もしない
			    		}
			    	});
			    	b.setCancelable(true);
			    	b.create().show();
		    	} else {
		    		mapActivity.showMap();
		    	}
    		}
    		return false;
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Binds the map activity's back, item and candy controls on the first call. The click handlers
	 * are set once and then reused for this activity.
	 */
	public void bindButtons() {
		if(backButton == null) {
			backButton = (Button)mapActivity.findViewById(R.id.back_btn);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!backHidden) {
						onKeyDown(KeyEvent.KEYCODE_BACK, null);
					}
				}
			});
		}
	    
	    if(itemButton == null) {
	    	itemButton = (Button)mapActivity.findViewById(R.id.item_btn);
	    	itemButton.setVisibility(View.VISIBLE);
	    	itemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showItemDialog();
				}
			});
	    	
	    	updateItemButton();
	    }
	    
	    if(candyView == null) {
	        candyView = (CandyView)
				mapActivity.findViewById(R.id.candyview);
	        candyView.candyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCandyClicked();
				}
			});
	        if(canShowCandy()) {
		    	candyView.setVisibility(View.VISIBLE);
		    } else {
		    	candyView.setVisibility(View.INVISIBLE);
		    }
	    }
	}
	
	/**
	 * Items are enabled only when GameManager offers at least one choice. The list is cached for
	 * showItemDialog.
	 */
	private void updateItemButton() {
    	GameManager gm = GameManager.getInstance();
    	items = gm.getItemChoices();
    	if(items == null || items.size() == 0) {
    		itemButton.setEnabled(false);
    	} else {
    		itemButton.setEnabled(true);
    	}
	}

	private void disableItemButton() {
    	itemButton.setEnabled(false);
	}
	
	void onCandyClicked() {
	}

	/**
	 * Days 2, 3, 5 and 7 map to stages 0 to 3; on other days the puzzle starts with no stage
	 * extra.
	 */
	public void startCircuitBlock() {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		
		Intent intent = new Intent(this, CircuitBlockActivity.class);
		if(day == 2) {
			intent.putExtra("stage", 0);
		} else if(day == 3) {
			intent.putExtra("stage", 1);
		} else if(day == 5) {
			intent.putExtra("stage", 2);
		} else if(day == 7) {
			intent.putExtra("stage", 3);
		}
		startActivity(intent);
	}
	
	/**
	 * Checks in priority order: a selection left by another screen, then a story in progress, then
	 * day-3 returns from the puzzles with their messages not yet shown. selectedId is reset before
	 * use, so a selection is acted on only once. Returns true when something started.
	 */
	public boolean checkPendingStory() {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		if(gm.selectedId != -1) {
			// まず、選択されたIDがあるか調べる
			int selected = gm.selectedId;
			gm.selectedId = -1;
			if(tryStartRemember(selected) == false) {
				Toast.makeText(this,
						getString(R.string.tweetunuseful), Toast.LENGTH_LONG).show();
				return false;
			}
			gm.playSe(this, 15);
			return true;
		} else if(storyId != -1 || userStoryId != -1) {
			// 次に、ストーリーがあるか調べる (a user's part too)
			advanceStory();
			return true;
		} else if(day == 3) {
			// 次に、day3の地図からの帰還を調べる
			if(gm.day3Events.contains(Day3Event.clearAttacheCase)
					&& !gm.day3Events.contains(Day3Event.clearAttacheCaseMes)) {
				startStory(30503);
				return true;
			}
			if(gm.day3Events.contains(Day3Event.clearMap)
					&& !gm.day3Events.contains(Day3Event.clearMapMes)) {
				startStory(30504);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Plays story 30505 only on day 3, for these three ids, after the map is cleared and before
	 * rememberBetsujin is recorded. onStoryFinished records it, so this runs once.
	 */
	public boolean tryStartRemember(int tweetId) {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		if(day == 3) {
			if(tweetId == 3015 || tweetId == 3098 || tweetId == 3180) {
				if(gm.day3Events.contains(Day3Event.clearMap)) {
					if(!gm.day3Events.contains(Day3Event.rememberBetsujin)) {
						clearRememberAnim();
						startStory(30505);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Scenes 1000 to 1012, except 1009, and scenes 2001 and 2003 play track 3. On day 6, between
	 * meetMarcus and clearAngelaMes, and on day 7, between enterNumberMes and gameClear, track 6
	 * plays. Everything else plays track 1.
	 */
	public void playSceneBgm() {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// Scene number 1009 returns without calling playBgm.
		switch(getSceneNumber()) {
		case 1001:
		case 1002:
		case 1003:
		case 1004:
		case 1005:
		case 1006:
		case 1007:
		case 1008:
		case 1010:
		case 1011:
		case 1012:
		case 1000:
		case 2001:
		case 2003:
			gm.playBgm(this, 3, false);
			return;
		case 1009:
			return;
		}
		if(day == 6) {
			if(gm.day6Events.contains(Day6Event.meetMarcus)) {
				if(!gm.day6Events.contains(Day6Event.clearAngelaMes)) {
					gm.playBgm(this, 6, false);
					return;
				}
			}
		}
		if(day == 7) {
			if(gm.day7Events.contains(Day7Event.enterNumberMes)) {
				if(!gm.day7Events.contains(Day7Event.gameClear)) {
					gm.playBgm(this, 6, false);
					return;
				}
			}
		}
		gm.playBgm(this, 1, false);
	}

	public abstract int getSceneNumber();
	
	private void showItemDialog() {
		if(items != null && items.size() > 0) {
			CharSequence showItems[] = new CharSequence[items.size()];
			for(int i = 0; i < items.size(); i++) {
		    	showItems[i] = items.get(i).label;
		    }
		    
	    	Resources r = getResources();
	    	AlertDialog d = new AlertDialog.Builder(getParent())
	    	.setTitle(r.getString(R.string.selectitem))
	        .setItems(showItems,
	                  new DialogInterface.OnClickListener() {
	            // Reads the items field at click time, so the row index lines up with the list the
	            // labels were built from only while that list is unchanged.
	            public void onClick(DialogInterface dialog, int which) {
	            	// 何を選んだか調べてonSelectItemを実行
	            	onSelectItem(items.get(which).itemId);
	            }
	        })
	        .setPositiveButton(r.getString(R.string.close), null)
	        .show();
		}
	}
	

	/**
	 * Saves only when the item was actually held.
	 */
	public void removeItem(int item) {
		GameManager gm = GameManager.getInstance();
		if(gm.items.contains(Item.fromIndex(item))) {
			gm.items.remove(Item.fromIndex(item));
			gm.save();
		}
	}

	/**
	 * An item already held is ignored. Otherwise it is added, saved, the sound 2 plays and its
	 * name is toasted.
	 */
	public void giveItem(int item) {
		GameManager gm = GameManager.getInstance();
		if(!gm.items.contains(Item.fromIndex(item))) {
			gm.items.add(Item.fromIndex(item));
			gm.save();
			gm.playSe(this, 2);
			Toast.makeText(this,
					gm.getItemText(item) + getString(R.string.getitem), Toast.LENGTH_LONG).show();
		}
	}

	public void changeBackground(int index) {
	}
	
	/**
	 * Drops any running story and picture without hooks, then maps the item to a picture, story or
	 * screen. Item 14 on day 2 before circuitManualMes plays story 20904; onStoryFinished then
	 * records that event, so later uses show picture 19. Items 12 and 15 work only on day 3 before
	 * their puzzle is cleared. Any other case toasts an error and returns false.
	 */
	public boolean onSelectItem(int index) {
		Log.v(LOG_TAG, "onSelectItem");
		// 物語を初期化
        resetStory();
        clearPicture();
    	
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		
		switch(index) {
		case 0:
			showPicture(0);
	        return true;
		case 1:
			startItemStory(1);
	        return true;
		case 16:
	        startActivity(new Intent(this, BlueprintActivity.class));
	        return true;
		case 13:
			showPicture(11);
	        return true;
		case 14:
			if(day == 2 && !gm.day2Events.contains(Day2Event.circuitManualMes)) {
				startStory(20904);
			} else {
				showPicture(19);
			}
	        return true;
		case 3:
			showPicture(8);
			return true;
		case 5:
			showPicture(10);
			return true;
		case 4:
			showPicture(9);
			return true;
		case 20:
			showPicture(13);
			return true;
		case 21:
			showPicture(14);
			return true;
		case 24:
			showPicture(38);
			return true;
		case 19:
			showPicture(25);
			return true;
		case 17:
			showPicture(22);
			return true;
		case 18:
			showPicture(39);
			return true;
		case 22:
			showPicture(15);
			return true;
		case 28:
			showPicture(46);
			return true;
		case 29:
			showPicture(47);
			return true;
		case 23:
			showPicture(27);
			return true;
		case 25:
			showPicture(40);
			return true;
		case 2:
			showPicture(17);
			return true;
		case 27:
			showPicture(45);
			return true;
		case 12:
			if(day == 3 && !gm.day3Events.contains(Day3Event.clearMap)) {
				startActivity(new Intent(this, MapPuzzleActivity.class));
	        	return true;
			}
			break;
		case 15:
			if(day == 3 && !gm.day3Events.contains(Day3Event.clearAttacheCase)) {
				startActivity(new Intent(this, AttacheCaseActivity.class));
	        	return true;
			}
			break;
		}
	    
		Toast.makeText(this, getString(R.string.error_item), Toast.LENGTH_LONG).show();
		return false;
	}
	
	/**
	 * Looks up the speaker's name, or "" when GameManager has no entry. Only id 10 is passed
	 * through player-name formatting.
	 */
	String getItemText(int id) {
		GameManager gm = GameManager.getInstance();
		ItemInfo ii = gm.getUserInfo(id);
		String name = "";
		if(ii != null) {
			name = ii.name; 
		}
		
	    if(id == 10) {
	    	return gm.formatWithPlayerName(name);
	    } else {
	    	return name;
	    }
	}

	/**
	 * Refreshes the candy count only when the result is true and the candy view is bound.
	 */
	@Override
	public void onPurchaseResult(boolean open) {
		if(open && candyView != null) {
			candyView.updateCount();
		}
	}

	@Override
	public void onRestoreResult(boolean success) {
	}
}
