/*
 * Hosts the map screen and the scenes opened from it inside one ActivityGroup. containerLayout
 * holds either a scrollable MapView or a scene running as an embedded local activity under the id
 * "Scene", one at a time: startScene and showMap each clear the layout and tear down the other.
 * Touches go to the current scene when one is running. Otherwise they scroll the map or, when the
 * finger barely moved, are passed to the map as a tap. The horizontal scroll is saved to
 * preferences on leaving the map and restored when it returns, and the first window focus reopens
 * the scene GameManager last recorded.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import jp.fentara.oneweekgame002.scene.BaseSceneActivity;
import util.PrefStore;

/**
 * 愛ルド歴MAP画面
 */
public class MapActivity extends ActivityGroup implements View.OnTouchListener {

	// 根となるレイアウト
	private RelativeLayout containerLayout = null;
	// 愛ルド歴画像
	private MapView mapView = null;
	// シーン用ウィンドウ
	private Window sceneWindow = null;
	// 現在のシーン
	private BaseSceneActivity currentScene = null;
	// 現在のタッチ座標X
	private float lastTouchX = 0;
	// タップかどうか
	private boolean isTap = true;
    // スクロール設定保存
	private PrefStore scrollStore = new PrefStore("map");
    // スクロールパラメータ保存キー
	private String scrollKey = "moveX";
	// 最初のフォーカス処理
	private boolean needsSceneStart;

	/**
	 * アクティビティを破壊する
	 * @param id 要破壊のID
	 * @return true なら成功
	 */
	public boolean destroyLocalActivity(String id) {
		// After destroyActivity, reflection reaches the manager's private mActivities map and
		// mActivityArray list and removes the entry for id from each. Any reflection failure is
		// printed and ignored, and destroyed stays true because destroyActivity already ran.
		boolean destroyed = false;
		LocalActivityManager manager = getLocalActivityManager();
		if (manager != null) {
			manager.destroyActivity(id, false);
			destroyed = true;

			try {
				Field field = LocalActivityManager.class.getDeclaredField("mActivities");
				if (field != null) {
					field.setAccessible(true);
					@SuppressWarnings("unchecked")
					Map<String, Activity> mActivities = (Map<String, Activity>)field.get(manager);
					if (mActivities != null) mActivities.remove(id);
				}

				field = LocalActivityManager.class.getDeclaredField("mActivityArray");
				if (field != null) {
					field.setAccessible(true);
					@SuppressWarnings("unchecked")
					ArrayList<Object> mActivityArray = (ArrayList<Object>)field.get(manager);
					if (mActivityArray != null)
						for (Object record: mActivityArray) {
							Class<?> cls = record.getClass();
							field = cls.getDeclaredField("id");
							if (field != null) {
								field.setAccessible(true);
								if (id.equals((String)field.get(record))) {
									mActivityArray.remove(record);
									break;
								}
							}
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return destroyed;
	}

	/**
	  *　スクロールの位置を保存
	  */
	void saveScrollPosition() {
		if (mapView != null)
		{
			int scrollX = mapView.getScrollX();
			scrollStore.putInt(this, scrollKey, scrollX);
		}
	}

	/**
	  *　スクロールの位置を復旧
	  */
	void restoreMapState() {
		if (mapView == null)
			return;

		// The default scroll centres the map; a 2000-pixel-wide map bitmap in a 768-wide layout
		// starts at (2000 − 768) / 2 = 616. A value saved by saveScrollPosition overrides it.
		int defScroll = (mapView.mapBitmap.getWidth() - containerLayout.getWidth()) / 2;

	    // 左位置にスクロール
		int scrollX = scrollStore.getInt(this, scrollKey, defScroll);
		mapView.scrollTo(scrollX, 0);

		// 完了ボタンを隠す
		Button exitBtn = (Button)findViewById(R.id.back_btn);
		exitBtn.setVisibility(View.INVISIBLE);

		// アイテムボタンを隠す
		Button itemBtn = (Button)findViewById(R.id.item_btn);
		itemBtn.setVisibility(View.INVISIBLE);

		// キャンディービューを隠す
		CandyView candyView = (CandyView)findViewById(R.id.candyview);
		candyView.setVisibility(View.INVISIBLE);

		// 今選択しているエリアをなかったことにする
		GameManager gameManager = GameManager.getInstance();
		// -1 clears any area chosen before the map was shown.
		gameManager.selectedId = -1;
		
		// bgmを変更
		int day = gameManager.getDay();
		// Track 6 plays on day 6 after meetMarcus until clearAngelaMes, and on day 7 after
		// enterNumberMes until gameClear. Every other case plays track 1.
		if ((day == 6 && gameManager.day6Events.contains(GameManager.Day6Event.meetMarcus)
				&& !gameManager.day6Events.contains(GameManager.Day6Event.clearAngelaMes))
			|| (day == 7 && gameManager.day7Events.contains(GameManager.Day7Event.enterNumberMes)
					&& !gameManager.day7Events.contains(GameManager.Day7Event.gameClear)))
			// 最終BGM
			gameManager.playBgm(this, 6, false);
		else
			// 通常BGM
			gameManager.playBgm(this, 1, false);
	}

	/**
	 * 最後に表示していたシーンを開始する
	 * @return シーンが無い場合はfalse
	 */
	public boolean startCurrentScene() {
		GameManager manager = GameManager.getInstance();
		Class<?> sceneClass = manager.getLastView();
		if(sceneClass == null){
			return false;
		}
		startScene(sceneClass);
		return true;
	}

	/**
	 * マップ画面の表示
	 */
	public void showMap() {
		// すでにマップの場合は何もしない
		if (mapView != null)
			return;
		
		// レイアウトをクリア
		containerLayout.removeAllViews();

		// マップ画面の表示処理
		if (currentScene != null) {
			// 現在のシーンを、Localアクティビティとして削除
			destroyLocalActivity("Scene");
			currentScene = null;
			sceneWindow = null;

			GameManager manager = GameManager.getInstance();
			// Clearing the last view means the next first focus, which calls startCurrentScene,
			// finds no class and stays on the map.
			manager.clearLastView();
		}

		// マップ画像を登録
		mapView = new MapView(this);
		mapView.activity = this;
		containerLayout.addView(mapView);
		this.mapView.setOnTouchListener(this);

		// スクロールされたと同じに設定
		restoreMapState();
	}

	/**
	 * 指定した画面を表示する
	 * 
	 * @param sceneClass
	 *            a Scene activity class that extends BaseSceneActivity
	 */
	public void startScene(final Class<?> sceneClass) {
		// 現在のステージの処理
		Intent intent = new Intent(this, sceneClass);
		// 現在の背景を消す
		containerLayout.removeAllViews();
		
		// アクティビティをセットアップ
		if (mapView != null) {
			// 現在のスクロール位置を保存
			saveScrollPosition();
			// The scroll position is read from the view, so it is saved before the bitmaps are
			// recycled and the view dropped; restoreMapState reads it back when showMap rebuilds
			// the map.
			mapView.recycleBitmaps();
			mapView = null;
		}
		// classActivityが現在のデータなら、削除
		if (currentScene != null) {
			// The old scene's onDestroy is called directly here, not through the local activity
			// manager.
			currentScene.onDestroy();
			currentScene = null;
			sceneWindow = null;
		}

		// 最後のビューを保存
		GameManager manager = GameManager.getInstance();
		// Recording the class lets startCurrentScene reopen this scene on a later first focus.
		manager.setLastView(sceneClass);

		// 新しいシーンを登録
		sceneWindow = getLocalActivityManager().startActivity("Scene", intent);
		// sceneClass must extend BaseSceneActivity, or this cast throws ClassCastException.
		currentScene = (BaseSceneActivity)sceneWindow.getContext();
		// The scene window's decor view goes into containerLayout so the scene draws inside this
		// activity; bindButtons runs only once it is attached.
		containerLayout.addView(sceneWindow.getDecorView());
		currentScene.bindButtons();
	}

	/**
	 * マップ画像を生成する
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set so that the first onWindowFocusChanged reopens the last scene. The map built below
		// shows until then, and stays if no scene was recorded.
		needsSceneStart = true;
		setContentView(R.layout.mapview);
		containerLayout = (RelativeLayout) findViewById(R.id.map_view);
		mapView = new MapView(this);
		containerLayout.addView(mapView);
		this.mapView.setOnTouchListener(this);
	}

	/**
	 * 画像を削除する
	 */
	@Override
	protected void onDestroy() {
		if (mapView != null) {
			// 現在のスクロール位置を保存
			saveScrollPosition();
			// 愛ルド歴MAPを削除
			mapView.recycleBitmaps();
			containerLayout.removeView(mapView);
			mapView = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch (keyCode) {
		// With a scene open, back goes to the scene and is consumed here. On the map it asks
		// before quitting.
		case KeyEvent.KEYCODE_BACK: 
			if (currentScene != null)
			{
				currentScene.onKeyDown(keyCode, keyEvent);
				return true;
			}
			else
			{
				//	  アラートダイアログのyesボタンが押された時に呼び出されるコードスニペット
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						// yesだったときの処理
						// タスクを破壊しアプリを終了する
						moveTaskToBack(true);
						// Moving the task to the back and killing this process ends the whole app,
						// not only this activity.
						android.os.Process.killProcess(android.os.Process.myPid());
						finish();				
					}
				};
				
				//	  アラートダイアログのnoボタンが押された時に呼び出されるコードスニペット
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						// noだったときの処理
					}
				};
				
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(R.string.alert_close_game);
				
				alert.setPositiveButton(R.string.alert_yes, okListener);
				alert.setNegativeButton(R.string.alert_no, cancelListener);
				
				//この時点では、まだAlertDialogは表示されない
				alert.setCancelable(true);
				
				//AlertDialogの表示
				alert.create().show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
	/**
	 * ユーザが複帰することが想定されるので保存する機会を提供
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the position if the process is later ended while away.
		saveScrollPosition();
	}

	/**
	 * ユーザが復帰した
	 */
	@Override
    protected void onResume()
    {
        super.onResume();
        GameManager game =  GameManager.getInstance();
        if (game == null || !game.initialized || game.getDay() == 0)
        	finish();	// データに復帰するためアプリを終了する
        restoreMapState();
	}
	
	/**
	 * Touch Event を処理する
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (currentScene != null) {
			return currentScene.onTouch(v, event);
		}
		else if (mapView == null) {
			return false;
		}
		else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				// 押されたときの座標からタップを実行する
				if (isTap) {
					mapView.handleTouch(v, event);
				}
				break;
			}
			case MotionEvent.ACTION_DOWN:
				// とりあえずタップだと判断して
				lastTouchX = event.getX();
				isTap = true;
				break;
			// A move counts as a drag once it goes more than 10 pixels past the last point; after
			// that every move scrolls. For example, down at x=300 then a move to 315 gives diff
			// 15, scroll 400 becomes 385, and the later up is no longer a tap. lastTouchX updates
			// on every move, so the test compares consecutive events.
			case MotionEvent.ACTION_MOVE:
				// 今のX座標とScrollBarの位置から、移動量を得て、スクロールする
				int scrollX = mapView.getScrollX();
				float diff = event.getX() - lastTouchX;
				// 移動量が一定以上であれば、ドラッグとする
				if (!isTap || diff > 10.0f || diff < -10.0f) {
					// 移動する方向は指の動きと反対にする
					float newX = scrollX - diff;
					// 右端、左端の補正
					int rightEnd = mapView.getMapSize().x - containerLayout.getWidth();
					// rightEnd is the map width minus the visible width; a 2000-wide map in a
					// 768-wide layout clamps scroll to 0..1232.
					if (newX < 0)
						newX = 0;
					else if (newX > rightEnd)
						newX = rightEnd;
					mapView.scrollTo((int)newX, 0);
					// ドラッグしたので、isTapはノーにする
					isTap = false;
				}
		        // 最後のタッチ位置
		        lastTouchX = event.getX();
			}
		}
        // Returning true, including for ACTION_DOWN, keeps the later move and up events of the
        // gesture coming to this listener.
        return true;
	}

	/**
	 * Foucus の変化を捉える
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (currentScene != null)
			// シーン起動中はメッセージを転送する
			currentScene.onWindowFocusChanged(hasFocus);
		
		// Only the first focus after onCreate starts the last scene; later focus changes are only
		// forwarded to a running scene.
		if (needsSceneStart) {
			// 最後のマップを開始する
			startCurrentScene();
			needsSceneStart = false;
		}
	}
}
