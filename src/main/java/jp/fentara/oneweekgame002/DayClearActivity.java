/*
 * Day-clear screen: shows the current day's clear image and the way forward. The buttons shown
 * depend on GameManager.isPurchased. A purchaser sees dayButton on day 1 and okButton on later
 * days; otherwise only purchaseButton shows, and a BillingManager is put in
 * GameManager.pendingScene if none is there. The lifecycle methods forward to that shared
 * BillingManager: attach on start, onPause on resume, onDestroy on stop, onResume on destroy. A
 * successful purchase result swaps the purchase button for okButton. Tapping okButton or dayButton
 * finishes the activity.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class DayClearActivity extends Activity implements View.OnTouchListener, BillingManager.PurchaseCallback {

	ImageView clearImage = null;
	private Bitmap clearBitmap = null;
	private ImageView dayButton = null;
	private ImageView okButton = null;
	private ImageView purchaseButton = null;
	public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
	@Override
	public void onPurchaseResult(boolean ownedFull) {
		if (ownedFull) {
			okButton.setVisibility(View.VISIBLE);
			dayButton.setVisibility(View.INVISIBLE);
			purchaseButton.setVisibility(View.INVISIBLE);
			// Removing the listener also stops the hidden button from starting another purchase.
			purchaseButton.setOnTouchListener(null);
		}
	}

	@Override
	public void onRestoreResult(boolean success) {
	}

	@Override
	public void onCreate( Bundle savedInstanceState ){
		// Call for delegating initial state.
		super.onCreate( savedInstanceState );
		// Hide the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView( R.layout.dayclear );
		final GameManager gameManager = GameManager.getInstance();
		int day = gameManager.getDay();

		clearImage = (ImageView) findViewById(R.id.imageView1);
		try {			
			// For example, day 3 loads gamedata/image/clear/clear3.jpg.
			String filePath = String.format("clear%d.jpg", day);
			try (InputStream in = this.getAssets().open("gamedata/image/clear/" + filePath)) {
				clearBitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
			}
		} catch (OutOfMemoryError e) {
			// Out of memory returns before the buttons are looked up, so those fields stay null;
			// onDestroy checks them for null.
			return;
		} catch (IOException e) {
			// A missing image is logged, and the view is then given a null bitmap, so it stays
			// empty.
			e.printStackTrace();
		}
		clearImage.setImageBitmap(clearBitmap);

		// ボタンを押されたときのリスナーを設定
		okButton = (ImageView) findViewById(R.id.okbtn);
		okButton.setOnTouchListener(this);
		dayButton = (ImageView) findViewById(R.id.daybtn);
		dayButton.setOnTouchListener(this);
		purchaseButton = (ImageView) findViewById(R.id.purchasebtn);

		if (gameManager.isPurchased) {
			if (day == 1) {
				okButton.setVisibility(View.INVISIBLE);
				dayButton.setVisibility(View.VISIBLE);
			} else {
				okButton.setVisibility(View.VISIBLE);
				dayButton.setVisibility(View.INVISIBLE);
			}
			purchaseButton.setVisibility(View.INVISIBLE);
		} else {
			okButton.setVisibility(View.INVISIBLE);
			dayButton.setVisibility(View.INVISIBLE);
			purchaseButton.setVisibility(View.VISIBLE);
			purchaseButton.setOnTouchListener(this);
			if (gameManager.pendingScene == null) {
				// An existing instance is reused, so reopening this screen never creates a second
				// BillingManager.
				gameManager.pendingScene = new BillingManager(this);
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		if(dayButton != null){
			dayButton.setOnTouchListener(null);
		}
		if(okButton != null){
			okButton.setOnTouchListener(null);
		}
		if(purchaseButton != null){
			purchaseButton.setOnTouchListener(null);
		}
		if(clearImage != null){
			clearImage.setImageDrawable(null);
			if(clearBitmap != null){
				// The view is cleared before the bitmap is recycled, so it never draws a recycled
				// bitmap.
				clearBitmap.recycle();
			}
			clearBitmap = null;
		}
		GameManager gameManager = GameManager.getInstance();
		if (gameManager.pendingScene != null) {
			gameManager.pendingScene.onResume();
		}
		super.onDestroy();
	}

	@Override
	public void onPostResume(){
		super.onPostResume();

		// BGMを再生
		final GameManager gameManager = GameManager.getInstance();
		gameManager.playBgm(this, 7, true);
		gameManager.playSe(this, 21);
		
		// onPostResume runs on every resume, so on day 1 the event is added and the game saved
		// each time.
		if(gameManager.getDay() == 1){
			// Day1クリアフラグをセット
			gameManager.day1Events.add(GameManager.Day1Event.showDayClear);
			
			// セーブ
			gameManager.save();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		final GameManager gameManager = GameManager.getInstance();
		if (gameManager.pendingScene != null) {
			gameManager.pendingScene.onPause( this );
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		final GameManager gameManager = GameManager.getInstance();
		if (gameManager.pendingScene != null) {
			gameManager.pendingScene.attach( this, this );
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		final GameManager gameManager = GameManager.getInstance();
		if (gameManager.pendingScene != null) {
			gameManager.pendingScene.onDestroy();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Only finger-up acts. Returning true for every event keeps the gesture coming here, so
		// the up after a down arrives.
		switch( e.getAction() ){
		case MotionEvent.ACTION_UP:
			if (v == okButton || v == dayButton) {
				// 次へボタンが押されたらAct終了
				finish();
			} else if (v == purchaseButton) {
				final GameManager gameManager = GameManager.getInstance();
				// purchaseButton only gets this listener in the branch that ensures pendingScene
				// is set.
				gameManager.pendingScene.purchaseUnlock(this, this);
			}
			break;
		}
		return true;
	}
	
}
