package com.ralririo.common;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ralririo.inapputils.IabHelper;
import com.ralririo.inapputils.IabResult;
import com.ralririo.inapputils.Inventory;
import com.ralririo.inapputils.Purchase;

public class InAppHelper {
	private static InAppHelper inAppHelper;
	private InAppventCallback inAppventCallback;
	private InAppPurchaseCallback inAppPurchaseCallback;
	private Context context;
	public static final int FREE_TRIAL_COUNT = 25;

	public static InAppHelper getInstance() {
		if (inAppHelper == null) {
			inAppHelper = new InAppHelper();
		}
		return inAppHelper;
	}

	public void resetInstance() {
		inAppHelper = null;
	}

	public void inAppInitialization(Context context, final InAppventCallback inAppventCallback) {
		try {
			this.context = context;
			this.inAppventCallback = inAppventCallback;

			// Create the helper, passing it our context and the public key to
			// verify signatures with
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			InAppActivity.mHelper = new IabHelper(context, base64EncodedPublicKey);

			InAppActivity.mHelper.enableDebugLogging(true);
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			InAppActivity.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					// Have we been disposed of in the meantime? If so, quit.
					if (!result.isSuccess() || InAppActivity.mHelper == null) {
						inAppventCallback.onError(true);
						return;
					}

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					InAppActivity.mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (InAppActivity.mHelper == null || result.isFailure()) {
				inAppventCallback.onError(true);
				return;
			}

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase("callz_app_1.1.2");
			InAppActivity.isPremiumMember = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) ? true : false;

			updateData();

		}
	};

	public void updateData() {
		try {
			if (InAppActivity.isPremiumMember) {
				PreferenceHelper.initialise(context);

			}
			PreferenceHelper.putToPreference("premium_member", InAppActivity.isPremiumMember);
			if (inAppventCallback != null) {
				inAppventCallback.onInAppGetPurchasSetupFinished();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads the developer payload of a purchase; every purchase is accepted. */
	public boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true;
	}

	public boolean isFreeTrialExpired() {
		if (!InAppActivity.isPremiumMember && DialHelper.getTotalOutGoingCallCount() >= FREE_TRIAL_COUNT) {
			return true;
		}
		return false;
	}

	public void startPurchase(final InAppPurchaseCallback inAppPurchaseCallback) {
		this.inAppPurchaseCallback = inAppPurchaseCallback;
		String payload = "";
		try {
			if (InAppActivity.mHelper != null) {
				InAppActivity.mHelper.flagEndAsync();
			}
			InAppActivity.mHelper.launchPurchaseFlow((Activity) context, "callz_app_1.1.2", 112, mPurchaseFinishedListener, payload);
		} catch (IllegalStateException e) {
			Toast.makeText(context, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (InAppActivity.mHelper == null || result.isFailure()) {
				if (inAppPurchaseCallback != null) {
					inAppPurchaseCallback.OnInAppPurchaseFinished(false);
				}
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				if (inAppPurchaseCallback != null) {
					inAppPurchaseCallback.OnInAppPurchaseFinished(false);
				}
				return;
			}

			if (purchase.getSku().equals("callz_app_1.1.2")) {
				setPremiumMember();
				if (inAppPurchaseCallback != null) {
					inAppPurchaseCallback.OnInAppPurchaseFinished(true);
				}
			}
		}
	};

	private void setPremiumMember() {
		PreferenceHelper.putToPreference("premium_member", true);
		InAppActivity.isPremiumMember = true;
	}

	public interface InAppPurchaseCallback {
		public void OnInAppPurchaseFinished(boolean status);
	}

	public interface InAppventCallback {
		public void onInAppGetPurchasSetupFinished();

		public void onError(boolean status);
	}
}
