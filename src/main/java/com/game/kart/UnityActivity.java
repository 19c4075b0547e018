/*
 * Runs Google Play in-app billing for the game on top of the base activity. onCreate first checks
 * that Play services and the Play Store are installed, and offers a market download if either is
 * missing. Only when both are present does it create the IabHelper and start setup, and a
 * successful setup sets mInitOk. purchase launches a flow whose result comes back through
 * onActivityResult and mPurchaseFinishedListener, and every successful purchase is consumed right
 * away. restoreOrder queries the inventory and consumes the first owned product. Consume successes
 * and purchase failures are reported to the game as JSON via SendMessage.
 */
package com.game.kart;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.game.google_in_billing_helper.IabHelper;
import com.game.google_in_billing_helper.IabResult;
import com.game.google_in_billing_helper.Inventory;
import com.game.google_in_billing_helper.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityActivity extends UnityBaseActivity {
    private static final String TAG = "UnityActivity";
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String GOOGLE_PLAY_STORE_PACKAGE = "com.android.vending";
    public static final int RC_REQUEST = 10001; // 购买商品的req_code
    /**
     * This is null until initGooglePay runs and again after DisposeIabHelper. isIabHelperReady
     * tests only this field and not setup success, so purchase and restoreOrder also check
     * mInitOk.
     */
    private IabHelper mHelper = null;
    private String mLoadPackageName;
    private boolean mInitOk = false;
    private static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private String[] productIdArray = {
    		"diamond_60",
    		"diamond_315",
    		"diamond_720",
    		"diamond_2100",
    		"diamond_3480",
    		"diamond_6980"
	};
    /**
     * Holds the payload of the most recently launched flow. It is reported as extra when a
     * callback gives no Purchase, and it is empty until purchase starts a flow.
     */
    private String lastPurchaseProductOrderId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // The checks run in order, so at most one download dialog shows. If either app is missing,
        // the helper is never created and billing calls find it null.
        if (!Utils.IsHaveApp(this, GOOGLE_PLAY_SERVICES_PACKAGE)) {
            OpenMarket("Google service is not installed, download or not?", GOOGLE_PLAY_SERVICES_PACKAGE);
        } else if (!Utils.IsHaveApp(this, GOOGLE_PLAY_STORE_PACKAGE)) {
            OpenMarket("Google play store is not installed, download or not?", GOOGLE_PLAY_STORE_PACKAGE);
        } else {
            initGooglePay();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing nulls the helper field, so any billing callback arriving later skips its work.
        DisposeIabHelper();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
    	 if(isIabHelperReady()) {
	         // The helper reports whether it consumed this result; if it did, it goes on to call
	         // mPurchaseFinishedListener. When the helper is null, the result is dropped and not
	         // passed to super.
	         if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	             // not handled, so handle it ourselves
	             super.onActivityResult(requestCode, resultCode, data);
	         }
	         else {
	         	Log.i(TAG, "onActivityResult handled by IABUtil.");
	         }
    	 }
    }
    public void OpenMarket(String message, String packageName){
        // The package is kept in a field because the Ok listener reads it later, when the user
        // taps.
        mLoadPackageName = packageName;
        DialogMgr.GetInstance().OpenQueryDialog("Message", message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击跳转到google play下载
                Utils.OpenMarket(mActivity, mLoadPackageName);
                // Both buttons finish the activity, so the game does not continue without the
                // missing package.
                mActivity.finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.finish();
            }
        }, new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first back press is consumed so it cannot dismiss the dialog, and the user
                // must pick a button. Repeated key events return false.
                if (keyCode == KeyEvent.KEYCODE_BACK){ //监听按键
                    if (event.getRepeatCount() == 0){//忽略按钮重复事件
                        return true;
                    }
                }
                return false;//默认返回 false
            }
        });
    }
    
    public void initGooglePay(){
    	mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // Setup runs asynchronously. Until this listener reports success, mInitOk stays false and
        // purchase shows the failure tip instead of launching a flow.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result){
           	 Log.w(TAG, "onIabSetupFinished:" + result.getMessage());
           	 if (!result.isFailure()){
           	 	// The helper is rechecked because it may have been disposed before setup finished.
           	 	if (isIabHelperReady()){
           	 		mInitOk = true;
           	 	}
           	 }
            }
        });
    }
    
    /**
     * Used by restoreOrder. It walks productIdArray in order, consumes only the first owned
     * product and returns at once. For example, if diamond_60 and diamond_720 are both owned, one
     * call consumes and reports only diamond_60.
     */
    private IabHelper.QueryInventoryFinishedListener onQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.w(TAG, "onQueryInventoryFinished:"+result.getMessage());
            if (result.isFailure()){
            	return;
            }
            if (productIdArray != null && productIdArray.length > 0){
            	for (String productId : productIdArray) {
            		if (productId != null && productId != "" && inv.hasPurchase(productId)) {
            			Purchase purchase = inv.getPurchase(productId);
            			if (purchase != null) {
            				consumerProduct(purchase, onConsumeFinishedListener);
            				return;
						}
					}
				}
			}
        }
    };

    /**
     * Reached through onActivityResult when a launched purchase or subscription flow ends.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if(isIabHelperReady()) {
            	Log.w(TAG, "onIabPurchaseFinished:"+result.getMessage());
                // verifyDeveloperPayload returns true for any purchase, so only a failed result or
                // a null Purchase reaches purchaseFailed.
                if (result.isFailure() || info == null || !verifyDeveloperPayload(info)) {
                    // The payload carried by the Purchase is preferred. The value remembered in
                    // purchase is used only when info is null.
                    String extra = lastPurchaseProductOrderId;
                    if (info != null){
                        extra = info.getDeveloperPayload();
                    }
                    purchaseFailed(extra,result.getMessage());
                    return;
                }
                // 不管什么商品，都把消耗掉，不累计
                consumerProduct(info, onConsumeFinishedListener);
            }
        }
    };
    
    /**
     * Final step for both new purchases and restored ones. On success it passes the payload and
     * Purchase to purchaseSuccess. A consume error is only logged, so the game gets no
     * OnPurchaseFailed for it.
     */
    private IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	if(isIabHelperReady()) {
        		Log.w(TAG, "onConsumeFinished:" + result.getMessage());
	            String extra;
	            if (purchase != null){
	                extra = purchase.getDeveloperPayload();
	            }else{
	                extra = lastPurchaseProductOrderId;
	            }
	            if (result.isSuccess()) {
	                purchaseSuccess(extra, purchase);
	            } else {
	                Log.i(TAG, "Error while consuming: " + result);
	            }
        }
        }
    };
    
    public static final int MSG_QUERY = 101;
    /**
     * The handler is bound to the thread that constructs the activity, its main thread. So
     * queryInventoryAsync starts there even when restoreOrder is called from another thread.
     */
    public Handler mGameUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_QUERY:
				mHelper.queryInventoryAsync(onQueryInventoryFinishedListener);
                break;
            default:
                break;
            }
        }
    };
    
    public void restoreOrder(){
    	// Needs both an existing helper and a finished setup; otherwise the call does nothing.
    	if (isIabHelperReady() && mInitOk){
    		Log.i(TAG, "mHelper.queryInventoryAsync!");
    		mGameUIHandler.sendEmptyMessage(MSG_QUERY);
    	}
    }
    
    public void purchase(String id,String type,String extra){
    	if (!isIabHelperReady()){
    		Log.i(TAG, "IabHelper not Ready!");
    	}else{
    		// An empty extra is replaced by a payload generated from the device UUID and the time
    		// (see getExtra).
    		if ("".equals(extra)){
                extra = getExtra();
            }
            if (!mInitOk){
                DialogMgr.GetInstance().OpenTips("Message","Google Play initialization failed. Unable to make payments currently. Please make sure that your local area support Google Play paid or restart the game and try again.",null);
            } else {
                // The type is matched ignoring case. Any value other than inapp or subs starts no
                // flow and reports nothing.
                if (type.equalsIgnoreCase("inapp")){
                    // The payload is remembered before launch so the failure and consume callbacks
                    // can report it when the Purchase is null.
                    lastPurchaseProductOrderId = extra;
                    mHelper.launchPurchaseFlow(this, id, RC_REQUEST, mPurchaseFinishedListener, extra);
                } else if (type.equalsIgnoreCase("subs")){
                    lastPurchaseProductOrderId = extra;
                    mHelper.launchSubscriptionPurchaseFlow(this, id, RC_REQUEST, mPurchaseFinishedListener, extra);
                }
            }
    	}
    }
    
    public void consumerProduct(Purchase purchaseInfo, IabHelper.OnConsumeFinishedListener consumeFinishedListener) {
        if(isIabHelperReady()) {
        	mHelper.consumeAsync(purchaseInfo, consumeFinishedListener);
        }
    }
    
    /**
     * Returns true whenever the helper exists, even before setup completes.
     */
    public boolean isIabHelperReady() {
    	if (mHelper != null){
    		return true;
    	}
    	return false;
    }
    
    public void DisposeIabHelper() {
    	if (mHelper != null) {
	        Log.d(TAG, "DisposeIabHelper.");
	        mHelper.dispose();
	        // Clearing the field turns isIabHelperReady false, so pending listeners skip their
	        // work.
	        mHelper = null;
    	}
    }
    private boolean verifyDeveloperPayload(Purchase p) {
        if (p != null) {
            p.getDeveloperPayload();
        }
        /*
         * TODO: verify that the developer payload of the purchase is correct. 
         * It will be
         * the same one that you sent when initiating the purchase.
         *
         * WARNING: Locally generating a random string when starting a purchase 
         * and
         * verifying it here might seem like a good approach, but this will fail 
         * in the
         * case where the user purchases an item on one device and then uses 
         * your app on
         * a different device, because on the other device you will not have 
         * access to the
         * random string you originally generated.
         *
         * So a good developer payload has these characteristics:
         *
         * 1. If two different users purchase an item, the payload is different 
         * between them,
         *    so that one user's purchase can't be replayed to another user.
         *
         * 2. The payload must be such that you can verify it even when the app 
         * wasn't the
         *    one who initiated the purchase flow (so that items purchased by 
         * the user on
         *    one device work on other devices owned by the user).
         *
         * Using your own server to store and verify developer payloads across 
         * app
         * installations is recommended.
         */
        return true;
    }
    private String getExtra(){
       long current = System.currentTimeMillis();
       // The payload is the device UUID followed directly by the millisecond time. For example,
       // UUID abc at time 42 gives abc42.
       return GetUUID()+current;
    }
    public void purchaseSuccess(String extra, Purchase purchase){
    	Log.i(TAG, "purchaseSuccess");
        JSONObject jsonObj;
		try {
			// Sends the store's original purchase JSON with an added extra field, so the game
			// receives every store field plus the payload. A parse error is only printed, and
			// nothing is sent.
			jsonObj = new JSONObject(purchase.getOriginalJson());
			jsonObj.put("extra",extra);
	        SendMessage("OnPurchaseSuccess", jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}	        
    }

    public void purchaseFailed(String extra,String msg){
    	Log.i(TAG, "purchaseFailed");
        JSONObject jsonObj;		
		try {
			// The failure JSON holds only extra, the payload, and msg, the IabResult message.
			jsonObj = new JSONObject();
			jsonObj.put("extra",extra);
			jsonObj.put("msg",msg);
			SendMessage("OnPurchaseFailed", jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}	        
    }
}
