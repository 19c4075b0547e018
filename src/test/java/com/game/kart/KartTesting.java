/*
 * Shared Robolectric setup for the kart tests. It fakes installed packages, routes the Play
 * billing bind intent to a given binder, starts UnityActivity and drains the main looper. Messages
 * to Unity are read back from the log, because UnityPlayer writes each one under the tag "Unity".
 * awaitLog polls for output that billing worker threads post later.
 */
package com.game.kart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Plays the device around UnityActivity and reads what it sends to Unity. */
@RunWith(RobolectricTestRunner.class)
abstract class KartTesting {
    /**
     * Must match the action that IabHelper.startSetup binds to.
     */
    static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    static void install(String... packageNames) {
        for (String name : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    static ActivityController<UnityActivity> start(IBinder billing) {
        // Both packages are installed first; without them the activity shows a dialog, as the
        // tests for missing packages show.
        install("com.google.android.gms", "com.android.vending");
        // Every bind to this intent connects to the given binder, which asInterface then returns
        // as a local IInAppBillingService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_ACTION).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), billing);
        ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
        // Runs posted work, such as the service-connected callback, before the test continues.
        idle();
        return controller;
    }

    static UnityActivity startUnpaid() {
        return start(new UnpaidBillingService()).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitLog(String tag, String text) throws InterruptedException {
        // Tries up to 500 times with 10 ms between tries, about 5 s in all. The looper is drained
        // each time because the worker thread posts its result there.
        for (int i = 0; i < 500; i++) {
            idle();
            if (ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(text))) {
                return;
            }
            Thread.sleep(10);
        }
        fail("not logged: " + text);
    }

    static List<String> sent() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
