/*
 * Drives in-app purchases of two products through the Play Billing client: an unlock and a
 * consumable candy. purchaseUnlock or purchaseCandy stores the caller's activity and callback,
 * queries the product and launches the purchase flow from the query result. The outcome arrives at
 * onPurchasesUpdated, which acknowledges the unlock or consumes the candy, then updates and saves
 * the GameManager singleton and reports through the callback. A single callback field serves every
 * one of these asynchronous steps, so starting a second request before the first reports replaces
 * the first request's callback.
 */
package jp.fentara.oneweekgame002;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
	/**
	 * Replaced on every connect and set to null when the service disconnects; startPurchase and
	 * attach build a new one when it is null.
	 */
	private BillingClient billingClient;

	public interface PurchaseCallback {
		void onPurchaseResult(boolean success);

		void onRestoreResult(boolean success);
	}

	/**
	 * Listener owed the result of the current request. Each path that reports calls it once and
	 * then sets it to null, so a late result is not delivered twice.
	 */
	private PurchaseCallback callback;

	private String unlockProductId = "jp.fentara.oneweekgame002.unlock";
	private String candyProductId = "jp.fentara.oneweekgame002.candy";

	private Activity activity;
	private Context context;

	/**
	 * The activity must implement PurchaseCallback, or the cast throws ClassCastException. The
	 * client is built from the application context rather than the activity.
	 */
	public BillingManager(Activity act) {
		activity = act;
		context = act.getApplicationContext();
		callback = (PurchaseCallback) act;
		connectBillingClient();
	}

	/**
	 * Runs from the acknowledge callback. Only response code 0 (OK) sets and saves the unlock
	 * flag; any other code shows the timeout message and reports failure.
	 */
	private void handleUpgradeResult(GameManager game, BillingResult billingResult) {
		if (billingResult.getResponseCode() == 0) {
			Log.d("billing", "Purchase is premium upgrade. Congratulating user.");
			game.isPurchased = true;
			game.save();
			Toast.makeText(activity, R.string.purchased_message, Toast.LENGTH_LONG).show();
			if (callback != null)
				callback.onPurchaseResult(true);
		} else {
			Toast.makeText(activity, R.string.billing_timeout_message, Toast.LENGTH_LONG).show();
			if (callback != null)
				callback.onPurchaseResult(false);
		}
		callback = null;
	}

	/**
	 * Runs from the consume callback for candy. Code 0 adds 5 hints and saves them, so 2 remaining
	 * hints become 7. The purchaseToken argument is not read.
	 */
	private void handleSubscriptionResult(GameManager game, BillingResult billingResult,
			String purchaseToken) {
		if (billingResult.getResponseCode() == 0) {
			Log.d("billing", "Purchase is new subscribing. Congratulating.");
			game.hintRest += 5;
			game.save();
			Toast.makeText(activity, R.string.purchased_message, Toast.LENGTH_LONG).show();
			if (callback != null)
				callback.onPurchaseResult(true);
		} else {
			Toast.makeText(activity, R.string.billing_timeout_message, Toast.LENGTH_LONG).show();
			if (callback != null)
				callback.onPurchaseResult(false);
		}
		callback = null;
	}

	private void launchPurchaseFlow(BillingResult billingResult,
			List<ProductDetails> productDetailsList) {

		// A failed query, or a product with no details, ends the request here. It is reported
		// through onRestoreResult(false), not onPurchaseResult.
		if (billingResult.getResponseCode() != 0 || productDetailsList.isEmpty()) {
			if (callback != null) {
				callback.onRestoreResult(false);
				callback = null;
			}
			// service disconnected: reconnect
			if (billingResult.getResponseCode() == -1) {
				connectBillingClient();
			}
			return;
		}

		// startPurchase queries exactly one product, so the first entry is the requested one.
		ProductDetails productDetails = productDetailsList.get(0);

		List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
		productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
				.build();

		billingClient.launchBillingFlow(activity, flowParams);
	}

	/**
	 * Builds a new client if the last one was dropped, then queries the single in-app product. The
	 * purchase flow starts from the query callback, not from here.
	 */
	private void startPurchase(String productId) {
		if (billingClient == null) {
			connectBillingClient();
		}

		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(kotlin.collections.CollectionsKt.listOf(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(productId).setProductType("inapp").build()))
				.build();

		billingClient.queryProductDetailsAsync(params, (billingResult, list) -> launchPurchaseFlow(billingResult, list));
	}

	/**
	 * Points toasts and the result at the caller's screen; the outcome arrives later through
	 * onPurchasesUpdated.
	 */
	public void purchaseCandy(Activity act, PurchaseCallback cb) {
		activity = act;
		callback = cb;
		startPurchase(candyProductId);
	}

	public void purchaseUnlock(Activity act, PurchaseCallback cb) {
		activity = act;
		callback = cb;
		startPurchase(unlockProductId);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Code 0 (OK) carries the purchases, which are checked one by one.
		int responseCode = billingResult.getResponseCode();
		if (responseCode == 0) {
			if (purchases != null) {
				// Purchases in any state other than 1, pending ones for example, are skipped and
				// produce no callback.
				for (Purchase purchase : purchases) {
					// 1: purchased
					if (purchase.getPurchaseState() == 1) {
						// Only the first product id of each purchase is matched against the two
						// known ids.
						String productId = purchase.getProducts().get(0);
						GameManager game = GameManager.getInstance();
						if (productId.equals(unlockProductId)) { // premium用
							// A new unlock is acknowledged first, and the flag is set only once
							// that succeeds. An unlock that is already acknowledged is saved at
							// once and reported as a restore.
							if (!purchase.isAcknowledged()) {
								AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken()).build();
								billingClient.acknowledgePurchase(
										acknowledgePurchaseParams,
										abr -> {
											handleUpgradeResult(game, abr);
										});
							} else {
								game.isPurchased = true;
								game.save();
								if (callback != null) {
									callback.onRestoreResult(true);
									callback = null;
								}
							}

						} else if (productId.equals(candyProductId)) {
							// candy用
							billingClient.consumeAsync(
									ConsumeParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken()).build(),
									(responseCode1, purchaseToken) -> {
										// Consuming the candy lets it be bought again. Hints are
										// granted only in this callback, after the consume request
										// has answered.
										handleSubscriptionResult(game, responseCode1, purchaseToken);
									});
						}
					}
				}
			}
		} else if (responseCode == 7) {
			// item already owned: unlock premium
			GameManager game = GameManager.getInstance();
			// An already-owned response sets and saves the unlock flag and reports a restore,
			// without looking at any purchase list.
			game.isPurchased = true;
			game.save();
			Log.d("billing", "User is " + (game.isPurchased ? "PREMIUM" : "NOT PREMIUM"));
			if (callback != null)
				callback.onRestoreResult(true);
			callback = null;
		} else {
			// Every other code, user cancellation included, shows the timeout message and reports
			// failure.
			Toast.makeText(activity, R.string.billing_timeout_message, Toast.LENGTH_LONG).show();
			if (callback != null)
				callback.onPurchaseResult(false);
			callback = null;
		}
	}

	/**
	 * These lifecycle hooks do no work.
	 */
	public void onResume() {
	}

	public void onPause(Activity act) {

	}

	public void onDestroy() {
	}

	/**
	 * Rebinds results to a new activity and callback, for example after a screen is recreated, and
	 * reconnects only when the client was dropped.
	 */
	public void attach(Activity act, PurchaseCallback cb) {
		activity = act;
		callback = cb;
		if (billingClient == null)
			connectBillingClient();
	}

	/**
	 * Each call builds a fresh client with this object as the purchase listener and starts
	 * connecting. Nothing waits for setup to finish, and the setup result is ignored.
	 */
	private void connectBillingClient() {
		billingClient = BillingClient.newBuilder(context)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		billingClient.startConnection(new BillingClientStateListener() {

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A null field marks the client as gone, so the next startPurchase or attach
				// builds a new one.
				billingClient = null;
			}
		});
	}
}
