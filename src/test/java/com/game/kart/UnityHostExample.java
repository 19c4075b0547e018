/*
 * Runs the whole flow once against the unpaid billing service, with Robolectric's log streamed to
 * standard output. It prints the device values, copies assets to a temporary directory, attempts a
 * purchase that fails, restores and waits for the query, and then exits through the dialog's OK
 * button.
 */
package com.game.kart;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;

/** The start (mvn -q test -Dtest=UnityHostExample): the device's part, then the calls of the game's scripts. */
public class UnityHostExample extends KartTesting {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        UnityActivity game = startUnpaid();
        System.out.println("GetAppID: " + game.GetAppID() + ", GetChannelID: " + game.GetChannelID());
        System.out.println("GetUUID: " + game.GetUUID() + ", GetTotalMemory: " + game.GetTotalMemory()
                + ", GetMaxCpuFreq: " + game.GetMaxCpuFreq());
        System.out.println("firstcopyAssets: " + game.firstcopyAssets(Files.createTempDirectory("kart").toString()));
        game.purchase("diamond_60", "inapp", "");
        game.restoreOrder();
        awaitLog("UnityActivity", "onQueryInventoryFinished");
        System.out.println("onExit: " + game.onExit());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
