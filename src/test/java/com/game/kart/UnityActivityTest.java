/*
 * Tests UnityActivity under Robolectric: the dialogs shown when Play services or the Play Store
 * are missing, copying assets on the first run, the exit dialog, the device info getters, and
 * purchases against billing services. Results are checked through dialogs, started intents and the
 * messages sent to Unity. PaidBilling changes the unpaid service just enough to open the buy
 * screen and to own one item whose signature does not match the game's key, so both the purchase
 * result and the restore run into failed verification.
 */
package com.game.kart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.KeyEvent;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class UnityActivityTest extends KartTesting {
    /**
     * Used both as the buy result and as the owned item; its developerPayload order-1 matches the
     * extra that the subscription test passes.
     */
    private static final String OWNED = "{\"productId\":\"diamond_60\",\"purchaseToken\":\"t1\",\"developerPayload\":\"order-1\"}";
    /**
     * Shared start of every failure message. The extra field that follows holds the payload, or
     * the UUID followed by digits when the payload is empty.
     */
    private static final String FAILED = "UnitySendMessage(KartJava, OnPurchaseFailed, {\"extra\":\"";

    /** Google Play's billing, set to paid by the tests alone: it sells, records each buy, owns diamond_60. */
    static class PaidBilling extends UnpaidBillingService {
        final List<String> buys = new ArrayList<>();

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            buys.add(sku + " " + type);
            Bundle answer = new Bundle();
            // No RESPONSE_CODE is put, so getInt gives 0 and IabHelper treats the buy as OK. The
            // PendingIntent only has to exist for startIntentSenderForResult.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Starts from the unpaid answer's empty lists and adds one entry; no continuation
            // token is set, so IabHelper reads a single page.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(OWNED);
            // A Base64 value that is not a valid signature for the game's key, so isSignedBy
            // returns false.
            answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmF0dXJl");
            return answer;
        }
    }

    /**
     * Checks the latest dialog's message before clicking, then drains the looper so the click
     * takes effect.
     */
    private static void click(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void withoutPlayServicesBackIsSwallowedAndCancelFinishes() {
        // No packages are installed, so the Play services dialog appears; a back key press and
        // release must not dismiss it.
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(dialog.isShowing());
        click("Google service is not installed, download or not?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Cancel finishes the activity without opening any store page.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutPlayStoreOkOpensItsStorePageAndFinishes() {
        // Play services are present but the store is not, so the store dialog appears, and OK
        // opens the market: URI that Utils.OpenMarket tries first.
        install("com.google.android.gms");
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        click("Google play store is not installed, download or not?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.android.vending", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void assetsAreCopiedOnTheFirstRunOnly() throws Exception {
        UnityActivity activity = startUnpaid();
        File dst = new File(activity.getFilesDir(), "android");
        activity.firstcopyAssets(dst.getPath());
        assertEquals("track=desert\nlaps=3\n", Files.readString(new File(dst, "track.conf").toPath()));
        assertEquals("kart data\n", Files.readString(new File(dst, "karts.txt").toPath()));
        new File(dst, "track.conf").delete();
        // The second call does not restore the deleted file, so only the first run copies.
        activity.firstcopyAssets(dst.getPath());
        assertFalse(new File(dst, "track.conf").exists());
    }

    @Test
    public void exitCancelStaysAndOkTellsUnityAndFinishes() {
        UnityActivity activity = startUnpaid();
        // Cancel sends nothing and leaves the activity running; OK sends onExit with an empty
        // message and finishes.
        activity.onExit();
        click("Are you sure you want to exit?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sent().isEmpty());
        assertFalse(activity.isFinishing());
        activity.onExit();
        click("Are you sure you want to exit?", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("UnitySendMessage(KartJava, onExit, )"), sent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uuidIsKeptAcrossCallsAndStarts() {
        UnityActivity activity = startUnpaid();
        String uuid = activity.GetUUID();
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // A second activity reads the same stored value from the default preferences.
        assertEquals(uuid, startUnpaid().GetUUID());
    }

    @Test
    public void settingsAndTotalMemoryAreRead() throws Exception {
        UnityActivity activity = startUnpaid();
        assertEquals("102", activity.GetAppID());
        assertEquals("0000010", activity.GetChannelID());
        // Recomputes the expected value from the host's first meminfo line, MemTotal, keeping only
        // its digits: "MemTotal: 16384000 kB" gives 16384000.
        long kb = Long.parseLong(Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", ""));
        assertEquals(Formatter.formatFileSize(activity, kb * 1024), activity.GetTotalMemory());
    }

    @Test
    public void unpaidPurchaseFailsWithTheServicesAnswer() {
        UnityActivity activity = startUnpaid();
        // The unpaid service answers 1, so the message ends with "(response 1)". With an empty
        // payload, the extra is the UUID followed by digits.
        activity.purchase("diamond_60", "inapp", "");
        String canceled = "\",\"msg\":\"Unable to buy diamond_60 (response 1)\"})";
        assertTrue(sent().get(0).matches("\\Q" + FAILED + activity.GetUUID() + "\\E\\d+\\Q" + canceled));
    }

    @Test
    public void failedBindShowsTheInitializationTip() {
        // Binding now fails, so setup reports code 3, and a purchase afterwards shows a dialog
        // beginning with the tip text.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING_ACTION);
        startUnpaid().purchase("diamond_60", "inapp", "");
        String tip = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(tip.startsWith("Google Play initialization failed."));
    }

    @Test
    public void paidSubscriptionWithoutTheGamesSignatureFailsAndIsNotRestored() throws Exception {
        PaidBilling billing = new PaidBilling();
        UnityActivity activity = start(billing).get();
        // The subscription flow passes "subs" to getBuyIntent and starts the buy screen.
        activity.purchase("diamond_60", "subs", "order-1");
        assertEquals(Arrays.asList("diamond_60 subs"), billing.buys);
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        Intent data = new Intent().putExtra("RESPONSE_CODE", UnpaidBillingService.OK)
                .putExtra("INAPP_PURCHASE_DATA", OWNED).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // A result with another request code is not claimed, so nothing is sent.
        activity.onActivityResult(UnityActivity.RC_REQUEST + 1, Activity.RESULT_OK, data);
        assertTrue(sent().isEmpty());
        // The matching code reaches verification, which fails with -1003, and the failure message
        // carries the payload order-1.
        activity.onActivityResult(UnityActivity.RC_REQUEST, Activity.RESULT_OK, data);
        assertEquals(Arrays.asList(FAILED + "order-1\",\"msg\":\"Signature verification failed for sku diamond_60 (response -1003)\"})"),
                sent());

        // The restore finds the owned item but drops it for its signature, so no consume is
        // started.
        activity.restoreOrder();
        awaitLog("UnityActivity", "onQueryInventoryFinished");
        assertTrue(ShadowLog.getLogsForTag("IabHelper").stream().noneMatch(item -> item.msg.startsWith("Consuming")));
    }

    @Test
    public void onDestroyUnbindsTheBillingService() {
        ActivityController<UnityActivity> controller = start(new UnpaidBillingService());
        controller.destroy();
        // Destroying the activity must leave a connection that Robolectric records as unbound.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }
}
