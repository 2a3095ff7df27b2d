// Stand-in for the Play billing library, which no open registry serves: a client that is never paid.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
