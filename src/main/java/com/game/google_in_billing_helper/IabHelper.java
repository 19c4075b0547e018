/*
 * Wraps Google Play's in-app billing service (API version 3) behind a bound service connection.
 * startSetup binds and later reports isBillingSupported through its listener; mService stays null
 * until onServiceConnected, so purchase, query and consume calls need setup to have connected
 * first. A purchase takes two steps: launchPurchaseFlow gets a buy intent and starts it, storing
 * the request code and listener, and the activity must then pass its result to
 * handleActivityResult, which uses the stored listener once. Inventory queries and consumes each
 * run on a new thread and post their listener call back to the main looper. Every outcome is an
 * IabResult carrying either Play's response code or one of the negative codes defined here.
 */
package com.game.google_in_billing_helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * Package-private so IabResult.isSuccess can compare against it; the negative codes below
     * belong to this helper and stay apart from Play's non-negative codes.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int API_VERSION = 3;

    private Context mContext;
    private String mSignatureBase64;
    private boolean mDebugLog;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so listener calls made from the worker threads of
     * queryInventoryAsync and consumeAsync run on the UI thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by launchPurchaseFlow and read by handleActivityResult. The listener is cleared once
     * its result is delivered, so a second result with the same code returns false.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds asynchronously. If bindService returns false, the listener is called at once with code
     * 3. Otherwise it is called later from onServiceConnected with isBillingSupported's code for
     * "inapp". Nothing else calls it, so a connection that never arrives leaves it uncalled.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // From here on mService is set, which every later billing call reads.
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), "inapp");
                    listener.onIabSetupFinished(new IabResult(response, "In-app billing v3 support"));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The listener is not told about a disconnect.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The connection is dropped on failure, so dispose then has nothing to unbind.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service not bound"));
        }
    }

    /**
     * A second call, or a call after a failed bind, does nothing because mServiceConn is null.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "subs", requestCode, listener, extraData);
    }

    /**
     * Failures before the purchase screen opens reach the listener synchronously with a null
     * Purchase. After a successful start, the result comes only through handleActivityResult.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Buy intent for " + sku + ", item type " + itemType);
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // For example, a code of 1 gives the message "Unable to buy diamond_60 (response 1)".
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only once the screen is about to start, so a failed getBuyIntent leaves any
            // earlier pending listener in place.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // A failed send and a remote failure both report IABHELPER_REMOTE_EXCEPTION.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase not started: " + e), null);
        }
    }

    /** The purchase screen's result: false for another request; a success only with the game's signature. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller handle other request codes. When no listener is pending,
        // even a matching code is not claimed.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback runs, so each purchase is reported at most once.
        mPurchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK. A null Intent becomes
        // IABHELPER_BAD_RESPONSE.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // RESULT_CANCELED always reports IABHELPER_USER_CANCELLED, whatever the response extra
            // said, so a canceled result with null data gives -1005 rather than -1002.
            response = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : response;
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            // An unverified purchase is still handed to the listener, with code -1003 and its sku
            // in the message.
            boolean verified = purchase.isSignedBy(mSignatureBase64);
            listener.onIabPurchaseFinished(verified ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase")
                    : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e), null);
        }
        return true;
    }

    /**
     * The listener always receives the Inventory, holding whatever was added before any error
     * occurred.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result = queryPurchases(inventory);
            mMainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
        }).start();
    }

    /**
     * Only "inapp" items are queried, so subscriptions never appear in the Inventory. Pages are
     * followed until INAPP_CONTINUATION_TOKEN is null or empty.
     */
    private IabResult queryPurchases(Inventory inventory) {
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), "inapp", continueToken);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error querying owned items");
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data list and the signature list are read in parallel by index.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
                    // Entries that fail verification are only logged, so hasPurchase stays false
                    // for their sku.
                    if (purchase.isSignedBy(mSignatureBase64)) {
                        inventory.addPurchase(purchase);
                    } else {
                        Log.w(TAG, "Signature verification failed for sku " + purchase.getSku());
                    }
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && !continueToken.isEmpty());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e);
        } catch (JSONException e) {
            // One malformed entry ends the whole query with IABHELPER_BAD_RESPONSE; purchases
            // already added stay in the Inventory.
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory");
    }

    /**
     * Runs consume on a new thread per call and posts the listener call to the main looper.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        logDebug("Consuming sku " + purchase.getSku());
        new Thread(() -> {
            IabResult result = consume(purchase);
            mMainHandler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        try {
            // The service's code passes through unchanged; for example, 8 makes isFailure true.
            // getToken uses optString, so a purchase without a token sends an empty string.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, "Consume of sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e);
        }
    }

    /**
     * Writes at debug level, and only after enableDebugLogging(true).
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
