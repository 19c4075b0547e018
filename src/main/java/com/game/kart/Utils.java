/*
 * Static helpers for device facts and store access: whether a package is installed, opening a
 * store page, a per-install UUID, total memory, and CPU 0's maximum frequency. Both readings taken
 * from system files fall back to "N/A" on any error.
 */
package com.game.kart;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import java.io.File;
import java.util.Scanner;
import java.util.UUID;

public class Utils {
    public static boolean IsHaveApp(Context context, String packageName){
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void OpenMarket(Activity activity, String packageName){
        try {
            // The market: scheme needs an app that handles it. When none exists,
            // ActivityNotFoundException switches to the web page, and a failure there propagates
            // to the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static String GetUUID(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = prefs.getString("uuid", null);
        // Generated once and committed synchronously, so later calls, even from a newly started
        // activity, return the same value until the app's data is cleared.
        if (uuid == null){
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static String GetTotalMemory(Context context){
        try (Scanner scanner = new Scanner(new File("/proc/meminfo"))) {
            // meminfo reports kilobytes, so "MemTotal: 2048 kB" becomes 2097152 bytes before
            // formatting. When nothing matches, match() throws and the method returns "N/A".
            scanner.findWithinHorizon("MemTotal:\\s*(\\d+) kB", 0);
            return Formatter.formatFileSize(context, Long.parseLong(scanner.match().group(1)) * 1024);
        } catch (Exception e) {
            return "N/A";
        }
    }

    public static String GetMaxCpuFreq(){
        try (Scanner scanner = new Scanner(new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            // The file holds a bare number in kHz, which is returned without formatting.
            return scanner.nextLine().trim();
        } catch (Exception e) {
            return "N/A";
        }
    }
}
