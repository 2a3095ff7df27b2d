/*
 * Title screen with a start button and a purchase button. Start goes to the main tab screen when a
 * player name is stored, and to name entry otherwise. Purchase calls purchaseUnlock on the
 * BillingManager shared through GameManager.pendingScene, created here if it is missing. Which
 * button shows depends on isExpired and isPurchased, and this is checked again when a purchase or
 * restore result reports success.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;

public class StartActivity extends Activity implements OnTouchListener, BillingManager.PurchaseCallback {

	private ImageView purchaseButton = null;
	private ImageView startButton = null;

	/**
	 * Only a positive result refreshes the buttons; a false one leaves the current buttons as they
	 * are.
	 */
	@Override
	public void onPurchaseResult(boolean owned) {

		if (owned) {

			updateButtonVisibility();
		}
	}

	@Override
	public void onRestoreResult(boolean success) {

		if (success) {

			updateButtonVisibility();
		}
	}

	void updateButtonVisibility() {
		GameManager game = GameManager.getInstance();

		// The purchase button is shown and start is hidden only when expired and not purchased.
		// The else branch hides the purchase button and shows start again.
		if (game.isExpired && !game.isPurchased) {
			// disable the start button, show the purchase button
			purchaseButton.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.INVISIBLE);

		} else {
			purchaseButton.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.start);

		startButton =(ImageView)findViewById(R.id.btnStart);
		startButton.setOnTouchListener(this);

		purchaseButton = (ImageView)findViewById(R.id.btnPurchase);
		purchaseButton.setOnTouchListener(this);

		GameManager game = GameManager.getInstance();
		if (game.pendingScene == null) {
			game.pendingScene = new BillingManager(this);
		}

		updateButtonVisibility();
	}

	@Override
	protected void onDestroy() {

		BillingManager billing = GameManager.getInstance().pendingScene;
		if (billing != null) {
			billing.onResume();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		BillingManager billing = GameManager.getInstance().pendingScene;
		if (billing != null) {
			billing.onPause(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		BillingManager billing = GameManager.getInstance().pendingScene;
		if (billing != null) {
			billing.attach(this, this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		BillingManager billing = GameManager.getInstance().pendingScene;
		if (billing != null) {
			billing.onDestroy();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		GameManager game = GameManager.getInstance();
		
		// Only the release acts; returning true below claims the gesture so the release reaches
		// this listener.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:

			// An invisible view gets no touches, so only the button currently shown by
			// updateButtonVisibility can reach these branches.
			if (v == startButton) {

				Intent i;
				// Both null and empty count as no name, which sends the player through
				// NameSettingActivity first.
				if (game.playerName != null && !game.playerName.isEmpty()) {
					i = new Intent(StartActivity.this, TabHostActivity.class);
				} else {
					i = new Intent(StartActivity.this, NameSettingActivity.class);
				}
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();

			} else if (v == purchaseButton) {

				// Guards against a missing shared instance before calling it.
				if (game.pendingScene == null) {
					game.pendingScene = new BillingManager(this);
				}
				
				game.pendingScene.purchaseUnlock(this, this);
			}
	
			break;
		}
		
		return true;
	}
}
