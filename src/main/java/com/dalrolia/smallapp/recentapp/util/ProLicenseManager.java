/*
 * Keeps one static BillingHelper and its setup flag, shared by two entry points. setup connects
 * and queries the inventory to store whether "pro_version" is owned. setupFromActivity connects
 * and launches the purchase flow. Both read the public key from a raw resource first. If a helper
 * exists and its setup has finished, they go straight to the query or the purchase; if its setup
 * is still pending, they do nothing.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dalrolia.debug.BillingHelper;
import com.dalrolia.debug.ErrorDetail;
import com.dalrolia.debug.Inventory;
import com.dalrolia.smallapp.recentapp.util.InventoryListener;
import com.dalrolia.debug.Logger;
import com.dalrolia.debug.ResourceReader;
import com.dalrolia.debug.SetupFinishedListener;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

import java.io.IOException;

public class ProLicenseManager {
	/**
	 * Is set only by a successful setup callback and cleared by dispose. It decides whether an
	 * existing helper can be reused.
	 */
	static boolean setupDone = false;
	private static BillingHelper iabHelper;

	public static BillingHelper getHelper() {
		return iabHelper;
	}

	/**
	 * Releases the helper and swallows any Throwable from it. It then always nulls the helper and
	 * clears setupDone, so a later setup starts over.
	 */
	public static void dispose() {

		try {
			// close the connection to play store
			if (iabHelper != null)
				iabHelper.dispose();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		iabHelper = null;
		setupDone = false;

	}

	public static void setup(final Context context) {
		String base64EncodedPublicKey;

		// read the public key from the raw resource
		try {
			base64EncodedPublicKey = ResourceReader.readRaw(context, R.raw.playkey);
		} catch (IOException e) {
			ToastUtil.show(context, R.string.txt_error_key, Toast.LENGTH_LONG);
			dispose();
			return;
		}

		if (iabHelper == null) {
			iabHelper = new BillingHelper(context, base64EncodedPublicKey);

			iabHelper.startSetup(new SetupFinishedListener() {
				@Override
				public void onSetupFinished(ErrorDetail result) {
					Logger.debug("IAB Setup finished.");

					if (!result.isSuccess()) {
						// oh noes, there was a problem.
						Logger.debug("IAB Setup unsuccessful");
						ProLicenseManager.dispose();
					} else {
						setupDone = true;
						// Start call getpurchased product .
						queryInventory(context);
					}
				}
			});
		} else if (setupDone == true) {
			// set is already done. directly launch task
			queryInventory(context);
		}

	}

	public static void setupFromActivity(final Activity activity) {
		String base64EncodedPublicKey;

		// read the public key from the raw resource
		try {
			base64EncodedPublicKey = ResourceReader.readRaw(activity, R.raw.playkey);
		} catch (IOException e) {
			ToastUtil.show(activity, R.string.txt_error_key, Toast.LENGTH_LONG);
			dispose();
			return;
		}

		if (iabHelper == null) {
			iabHelper = new BillingHelper(activity, base64EncodedPublicKey);

			iabHelper.startSetup(new SetupFinishedListener() {
				@Override
				public void onSetupFinished(ErrorDetail result) {
					Logger.debug("IAB Setup finished.");

					if (!result.isSuccess()) {
						// oh noes, there was a problem.
						Logger.debug("IAB Setup unsuccessful");
						ProLicenseManager.dispose();
					} else {
						// hey, we have the in-app billing available. Let's try to show a purchase screen!
						setupDone = true;
						launchPurchase(activity);
					}
				}
			});
		} else if (setupDone == true) {
			// set is already done. directly launch task
			launchPurchase(activity);
		}
	}

	/**
	 * Must run only after setup has succeeded, because it uses iabHelper directly.
	 */
	private static void queryInventory(final Context context) {
		Logger.debug("Setup successful. Querying inventory.");

		iabHelper.queryInventory(new InventoryListener() {
			@Override
			public void onInventoryFinished(ErrorDetail result,
					Inventory inventory) {
				Logger.debug("Query Inventory finished.");

				if (result.isFailure()) {
					Logger.debug("Query inventory was unsuccessful. Message: " + result.getMessage());
					ProLicenseManager.dispose();
					return;
				}

				Logger.debug("Query inventory was successful.");
				/*
				 * Check for items we own.
				 */
				boolean isProLicense = inventory.getPurchase("pro_version") != null;
				Logger.debug("LICENSE: User is " + (isProLicense ? "Pro" : "Free"));

				// Stores the ownership result under "pro_license" before any toast, reset or
				// broadcast happens.
				SettingsHelper.getPreferences(context).edit().putBoolean("pro_license", isProLicense).apply();

				// first_run defaults to true, so the result toast shows once, and the flag is then
				// stored as false.
				if (SettingsHelper.getPreferences(context).getBoolean("first_run", true)) {
					ToastUtil.show(context, isProLicense ? R.string.txt_purchase_pro_success :
							R.string.txt_purchase_pro_normal, Toast.LENGTH_SHORT);
					SettingsHelper.getPreferences(context).edit().putBoolean("first_run", false).apply();
				}

				// if non pro mode, mandatory reset to default values
				if (!isProLicense) {
					SettingsHelper.resetAll(context);
				}

				// Tells listeners in this process to refresh after the flag is stored. The helper
				// is then disposed, so each inventory query needs a new setup.
				android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dalrolia.recentapp.REFRESH_PURCHASE_STATE"));

				ProLicenseManager.dispose();
			}
		});
	}

	/**
	 * Passes the activity and a PurchaseListener built from it, which receives the result of the
	 * purchase flow.
	 */
	private static void launchPurchase(final Activity activity) {

		// Launch Purchase
		iabHelper.launchPurchaseFlow(activity, "pro_version", 10001, new PurchaseListener(activity));
	}
}
