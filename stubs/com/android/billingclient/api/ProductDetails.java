// Stand-in for the Play billing library, which no open registry serves: a client that is never paid.
package com.android.billingclient.api;

public final class ProductDetails {
	private final String productId;

	ProductDetails(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}
}
