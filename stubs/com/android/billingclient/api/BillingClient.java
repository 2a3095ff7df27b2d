// Stand-in for the Play billing library, which no open registry serves: a client that is never paid.
// Connection succeeds and product details come back for the ids asked, but a purchase flow
// answers BILLING_UNAVAILABLE with no purchase, unless a test has called succeedNextFlow().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every callback below fires at once on the calling thread, whereas the Play library answers
 * later, and newBuilder ignores its Context.
 */
public class BillingClient {
	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int BILLING_UNAVAILABLE = 3;
	}

	private static boolean nextFlowSucceeds;

	/** Test hook: the next purchase flow delivers a purchased, unacknowledged purchase. */
	public static void succeedNextFlow() {
		nextFlowSucceeds = true;
	}

	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public void startConnection(BillingClientStateListener stateListener) {
		stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
	}

	/**
	 * Unlike Play, which returns only products it knows, this makes details for every requested
	 * id, whatever its product type.
	 */
	public void queryProductDetailsAsync(QueryProductDetailsParams params,
			ProductDetailsResponseListener responseListener) {
		List<ProductDetails> details = new ArrayList<ProductDetails>();
		for (QueryProductDetailsParams.Product product : params.productList) {
			details.add(new ProductDetails(product.productId));
		}
		responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		BillingResult launched = new BillingResult(BillingResponseCode.OK);
		if (nextFlowSucceeds) {
			nextFlowSucceeds = false;
			String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
			listener.onPurchasesUpdated(launched, Collections.singletonList(
					new Purchase(productId, "token-" + productId + "-" + System.nanoTime())));
		} else {
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE), null);
		}
		return launched;
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params,
			AcknowledgePurchaseResponseListener responseListener) {
		// Answers OK for any token without recording an acknowledgement.
		responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
	}
}
