/*
 * Holds one purchase as Google Play sent it: the raw JSON string, its Base64 signature, and a
 * parsed copy that the getters read with optString, so a missing field gives an empty string.
 * isSignedBy checks an RSA signature over the exact bytes of the raw string, which is why that
 * string is kept alongside the parsed copy.
 */
package com.game.google_in_billing_helper;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Purchase {
    private String mOriginalJson;
    private String mSignature;
    private JSONObject mData;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mData = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return mData.optString("productId");
    }

    public String getToken() {
        return mData.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return mData.optString("developerPayload");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public boolean isSignedBy(String base64PublicKey) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            verifier.update(mOriginalJson.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(mSignature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
