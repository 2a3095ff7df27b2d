/*
 * Runs the cuckoo-clock room in two modes. Before day 7, a one-second timer swaps the clock image
 * by the in-game minute, and on day 2 that window finishes the clock story. On day 7 the clock
 * face becomes a drag puzzle. A touch-down on number 1, then a drag across the other numbers in
 * tapSequence order, solves it. Solving saves the clear. stage then steps through story,
 * scene-change and animation callbacks that end in the ending movie.
 */
package jp.fentara.oneweekgame002.scene;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.fentara.oneweekgame002.GameManager;
import jp.fentara.oneweekgame002.MovieActivity;

/**
 * シーン1-10
 * 仏壇部屋
 */
public class Scene01_10 extends BaseSceneActivity {
	/**
	 * Last state set by updateClockState: 1 inside the first five minutes of each half hour, 0
	 * otherwise.
	 */
	int clockState;
	Timer timer = null;
	/**
	 * Timer ticks are posted through this handler so updateClockState runs on the handler's
	 * thread, not the Timer thread.
	 */
	Handler handler = new Handler();
	/**
	 * Ending-sequence step: 0 until the puzzle is solved; each callback below advances it before
	 * the next one reads it.
	 */
	int stage;

	// ハト時計用
	static final int[] tapSequence = {	// 時計8を上からタップ→1-7-8-9-3-2-1
			1, 7, 8, 9, 3, 2, 1,
		};
	/**
	 * Twelve clock-number areas, index i holding number i+1; filled only on day 7, and findHotspot
	 * reads just left and top of each Rect.
	 */
	ArrayList<Rect> hotspots;
	int sequenceIndex;	// タップ数イコール
	boolean tapValid;	// 前回まで正しい数字をタップしていたかどうか
	int lastTapped;		// 二度押し対策

	@Override
	public void onStoryFinished(int aStoryID)
	{
		super.onStoryFinished(aStoryID);

		GameManager gm = GameManager.getInstance();
		int mini = gm.getClockMinutes();
		switch(aStoryID) {
		case 20601:
			// Same half-hour window as updateClockState: e.g. 14:32 gives 872 % 30 = 2, so 20603
			// starts at once; otherwise the timer starts it when the window opens.
			if (mini % 30 < 5) {
				startStory(20603);
			}
			break;
		case 20603:
			gm.day2Events.add(GameManager.Day2Event.clearClock);
			gm.save();
			break;

		// タイムアタック後、ロールのアニメをしながらストーリーを分岐

		case 70320:
			// マタイが開きなおる
			changeScene("scene09_0_0", 3.0f);
			// Each ending story raises stage after its scene change, so the next onAnimationEnd or
			// onSceneFadeDone takes the following case.
			stage++;
			break;

		case 70321:
			// アンジェラがカーペンターズの歌を歌う
			changeScene("scene01_0_1", 3.0f);
			stage++;
			break;

		case 70322:
			// マルクスたちが歩く
			changeScene("scene01_0_2", 5.0f);
			stage++;
			break;

		case 70323:
			// ジャンヌダルクがジャンヌダルクを歌う
			changeScene("scene05_0_1", 3.0f);
			stage++;
			break;

		case 70324:
			// マタイに取り憑かれる
			changeScene("scene05_0_2", 3.0f);
			stage++;
			break;

		case 70325:
			// 赤い時計とアンジェラ
			changeScene("scene01_9", 10.0f);
			stage++;
			break;

		case 70326:
			// クリア

			gm.endings.add(GameManager.Ending.clearGame);
			gm.save();

			gm.insertMarcusPicture();	// 時計用絵の挿入

			// エンディング動画へ
			Intent intent = new Intent(this, MovieActivity.class);
			intent.putExtra("ending", true);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	public void onSceneFadeDone()
	{
		// Stages 3 and 5 follow the showScene steps in onAnimationEnd and continue here with a
		// story; other stages are ignored.
		switch(stage) {
		case 3:
			// マルクス登場・ニュートン登場
			startStory(70321);
			break;
		case 5:
			startStory(70322);
			break;
		}
	}

	@Override
	public boolean checkPendingStory()
	{
		if (super.checkPendingStory()) {
			return false;
		}
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		stage = 0;	// 演出開始時はこれをつねに0にすること

		// The null test stops checkPendingStory from creating a second timer on re-entry; day 7
		// never gets one, and onDestroy cancels it.
		if (day != 7 && timer==null) {
			// 1秒ごとに時計の状態を更新
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable(){
						@Override
						public void run() {
							updateClockState();
						}
					});
				}
			},0,1000);
		}

		switch(day) {
		case 2:
			if (gm.day2Events.contains(GameManager.Day2Event.clearClock)==false) {
				if (gm.day2Events.contains(GameManager.Day2Event.clearRadio)) {
					// ストーリー起動
					startStory(20601);
					return true;
				}
			}
			break;

		case 7:
			// タップ風解除シーン
			hotspots = new ArrayList<Rect>();
			// Numbers run clockwise from 1 at the upper right; each area spans 117 by 92 layout
			// units from its corner.
			hotspots.add(new Rect( 457,  262, 117, 92));	// 1
			hotspots.add(new Rect( 545,  354, 117, 92));	// 2
			hotspots.add(new Rect( 576,  477, 117, 92));	// 3 右
			hotspots.add(new Rect( 539,  601, 117, 92));	// 4 
			hotspots.add(new Rect( 453,  693, 117, 92));	// 5 
			hotspots.add(new Rect( 330,  725, 117, 92));	// 6 下
			hotspots.add(new Rect( 199,  692, 117, 92));	// 7 
			hotspots.add(new Rect( 104,  593, 117, 92));	// 8 
			hotspots.add(new Rect(  73,  479, 117, 92));	// 9 左
			hotspots.add(new Rect( 106,  355, 117, 92));	// 10
			hotspots.add(new Rect( 187,  258, 117, 92));	// 11
			hotspots.add(new Rect( 321,  224, 117, 92));	// 12上

			tapValid = true;
			sequenceIndex = 0;
			break;
		}
		return false;
	}

	@Override
	public void onSceneTouchDown(MotionEvent event, int x, int y)
	{
		super.onSceneTouchDown(event, x, y);
		x /= scale;
		y /= scale;

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		switch(day) {
		case 7:
			// The puzzle only reacts after sawPicture, set when the design model in the entrance
			// hall is viewed.
			if (! gm.day7Events.contains(GameManager.Day7Event.sawPicture)) {
				return;
			}
			// タップシーケンス開始
			sequenceIndex = 0;

			// どこかに触れた直後、動きがあるまではタップしたマスのみが評価対象
			int touched = findHotspot(x, y);
			// Each touch-down restarts the attempt: touching 1 sets the index to 1 and records it
			// as the last cell, while any other spot invalidates moves until the next touch-down.
			if (tapSequence[sequenceIndex] == touched) {
				lastTapped = touched;
				tapValid = true;
				++ sequenceIndex;
			} else {
				lastTapped = 0;	// 失敗場合
				tapValid = false;
			}
			break;
		}
	}

	@Override
	public void onSceneTouchMove(MotionEvent event, int x, int y)
	{
		super.onSceneTouchMove(event, x, y);
		x /= scale;
		y /= scale;

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		switch(day) {
		case 7:
			if (! gm.day7Events.contains(GameManager.Day7Event.sawPicture)) {
				return;
			}
			// 全部タップ済みならリセット
			if (sequenceIndex >= 7) {
				// After seven steps sequenceIndex equals the array length, so invalidating here
				// returns before tapSequence is read.
				lastTapped = 0;
				tapValid = false;
			}
			
			if (tapValid==false) {
				return;
			}

			int touched = findHotspot(x, y);
			// Staying in one cell or crossing a gap (0) is ignored. A new cell must be the
			// expected number, except that 9 counts where 8 is expected and 1 where 2 is expected,
			// and any other cell ends the attempt.
			if (touched != lastTapped && touched != 0) {
				if ((tapSequence[sequenceIndex] != touched) &&
					(tapSequence[sequenceIndex] != 8 || touched != 9) &&
					(tapSequence[sequenceIndex] != 2 || touched != 1)) {
					tapValid = false;
				} else {
					lastTapped = touched;
					++sequenceIndex;
					Log.i("Hato Dokei", "Number: " + touched);

					// E.g. touch down on 1, then drag through 7, 8, 9, 3, 2, 1: the index climbs
					// from 1 to 7 and the puzzle is solved.
					if (sequenceIndex == 7) {
						// パズル解き終了

						onPuzzleSolved();
					}
				}
			}
			break;
		}
	}

	@Override
	public void playSceneBgm()
	{
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// On day 7 track 5 plays as soon as the solve sequence has begun, i.e. stage above 0.
		int bgmID = (day==7 && 0 < stage) ? 5 : 3;
		gm.playBgm(this, bgmID, false);
	}

	@Override
	public void onAnimationEnd(Animation aAnimation) {
		super.onAnimationEnd(aAnimation);

		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();

		if (day != 7) {
			return;
		}
		// Runs only after gameClear is saved. Stages 2, 4 and 6 change the scene and advance here,
		// while 1 and 7 to 10 start stories whose finish advances the stage.
		if (! gm.day7Events.contains(GameManager.Day7Event.gameClear)) {
			return;
		}

		switch(stage) {
		case 1:
			gm.playBgm(this, 6, false);	// エンドロールBGM
			startStory(70320);
			break;
		case 2:
			showScene("scene09_0_1", 5.0f);
			stage++;
			break;
		case 4:
			showScene("scene01_0_0", 5.0f);
			stage++;
			break;
		case 6:
			changeScene("scene01_0_3", 5.0f);
			stage++;
			break;
		case 7:
			startStory(70323);
			break;
		case 8:
			startStory(70324);
			break;
		case 9:
			startStory(70325);
			break;
		case 10:
			// エンディングへ
			startStory(70326);
			break;
		}
	}

	@Override
	public void onDestroy()
	{
		if (timer != null) {
			// Cancelling stops further ticks from posting updateClockState after the activity is
			// destroyed.
			timer.cancel();
			timer=null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keepBackHidden==false) {
				mapActivity.startScene(Scene01_1.class);
				return false;	// BACKは無効
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getSceneName()
	{
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		// Same test as updateClockState picks the first image; e.g. 10:03 gives 603 % 30 = 3, so
		// scene01_10_1.
		if ((gm.getClockMinutes() % 30) < 5 && (day < 7)) {	// 新時空
			return "scene01_10_1";
		} else {
			return "scene01_10_0";
		}
	}

	@Override
	public int getSceneNumber()
	{
		return 1010;
	}

	/**
	 * ハト時計の番号部分をタップしたときに、その領域を特定する。
	 * 
	 * @param x タップしたx座標
	 * @param y タップしたy座標
	 * @return 1～12のいずれかの数字ボタンを返す。無効の場合は0。
	 */
	int findHotspot(int x,int y)
	{
		// Scans cells in order and returns the first hit as i+1; edges are exclusive, so a point
		// exactly on a border gives 0.
		for (int i=0; i<12; ++i)
		{
			Rect cell = hotspots.get(i);
			if (cell.left < x && cell.top < y &&
				x < cell.left + 117 && y < cell.top + 92)
			{
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * パズルが解かれたときの祝福イベント
	 */
	void onPuzzleSolved() {
		// セーブ・ベル演出
		GameManager gm = GameManager.getInstance();
		// gameClear is saved and keepBackHidden set before the animation, so onAnimationEnd
		// accepts stage 1 and onKeyDown no longer sends BACK to Scene01_1.
		gm.day7Events.add(GameManager.Day7Event.gameClear);
		gm.save();
		keepBackHidden = true;
		hideBackButton();
		gm.playSe(this, 1);		// ベルの音
		changeScene("scene01_10_2", 5.0f);
		stage++;
	}

	/**
	 * 時間帯に応じて時計の表示状態を変更
	 */
	void updateClockState() {
		GameManager gm = GameManager.getInstance();
		int day = gm.getDay();
		int newState;

		// 新時空情報をアップデート
		if ((gm.getClockMinutes() % 30) < 5 && (day < 7)) {
			newState = 1;
		} else {
			newState = 0;
		}
		// Only a change of state swaps the image, so it changes twice per half hour instead of
		// every tick; on day 2, entering the window also starts 20603 once the radio is cleared
		// and the clock is not.
		if (clockState != newState) {
			clockState = newState;
			if (clockState==1) {
				changeScene("scene01_10_1", 3.0f);
				if (day==2 && gm.day2Events.contains(GameManager.Day2Event.clearClock)==false) {
					if (gm.day2Events.contains(GameManager.Day2Event.clearRadio)) {
						startStory(20603);
					}
				}
			} else {
				changeScene("scene01_10_0", 3.0f);
			}
		}
	}
}
