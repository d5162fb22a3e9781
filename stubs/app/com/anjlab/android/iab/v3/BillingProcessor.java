/*
 * Stand-in for the in-app billing library's BillingProcessor. Billing is not rebuilt: there is no
 * store here, so nothing is ever bought. It answers unpaid: purchase reports an error, and nothing
 * here marks a product owned.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingProcessor {

	/** Error code reported when the store cannot be reached. */
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface IBillingHandler {
		void onProductPurchased(String productId, TransactionDetails details);

		void onPurchaseHistoryRestored();

		void onBillingError(int errorCode, Throwable error);

		void onBillingInitialized();
	}

	/** Products owned on this device; the stand-in adds none. */
	private static final Set<String> owned = new HashSet<String>();

	private final IBillingHandler handler;

	public BillingProcessor(Context context, String licenseKey, final IBillingHandler handler) {
		this.handler = handler;
		// Like the library, the handler hears of the connection after the constructor returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.onBillingInitialized();
			}
		});
	}

	public boolean isPurchased(String productId) {
		return owned.contains(productId);
	}

	public boolean purchase(Activity activity, String productId) {
		handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
		return false;
	}

	public boolean consumePurchase(String productId) {
		return owned.remove(productId);
	}

	public List<String> listOwnedProducts() {
		return new ArrayList<String>(owned);
	}

	public List<String> listOwnedSubscriptions() {
		return new ArrayList<String>();
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void release() {
	}
}
