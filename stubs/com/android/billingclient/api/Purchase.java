// Stand-in for the Play billing library, which no open registry serves: a client that is never paid.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
	}

	private final String productId;
	private final String purchaseToken;

	Purchase(String productId, String purchaseToken) {
		this.productId = productId;
		this.purchaseToken = purchaseToken;
	}

	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public List<String> getProducts() {
		return Collections.singletonList(productId);
	}

	public boolean isAcknowledged() {
		return false;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
