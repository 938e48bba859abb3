/*
 * Static helpers shared across the SDK: debug-gated and always-on logging, the user agent, package
 * and telephony lookups that fall back to "" on any error, a reader for host-set system
 * properties, one lazily built OkHttp client, and download paths under the app's files directory.
 */
package com.pelnotra.tgsdklib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.File;

import okhttp3.OkHttpClient;

/**
 * Logging, device and app lookups, and the shared HTTP client.
 */
public class TGADUtil {

    private static final String TAG = "TGSDK";
    /**
     * Starts off; setDebug changes it for every later debug call.
     */
    private static boolean isDebug = false;
    private static OkHttpClient client;

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * Logged only after setDebug(true).
     */
    public static void debug(String msg) {
        if (isDebug) {
            // String.valueOf makes a null message log as "null".
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void warning(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            // If getDefaultUserAgent throws, the JVM's http.agent property is used instead, or ""
            // when that property is unset.
            return System.getProperty("http.agent", "");
        }
    }

    public static boolean isInstallApp(Context context, String packageName) {
        try {
            // Only the package's presence is checked; flag 0 asks for no extra info.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            // Any exception, such as SecurityException when the permission is missing, gives "",
            // and emptyIfNull turns a null id into "".
            return emptyIfNull(telephony(context).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        try {
            return emptyIfNull(telephony(context).getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSimOperator(Context context) {
        try {
            return emptyIfNull(telephony(context).getSimOperator());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A value the host app sets as a system property of that name; "" when unset.
     */
    public static String getTGSDKConfig(String key) {
        return System.getProperty(key, "");
    }

    /**
     * Synchronized, so concurrent first calls still build only one client, which all requests then
     * share.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Downloads are kept in the app's private files directory.
     */
    public static String getAbsoluteDownloadPath(Context context, String fileName) {
        // getFilesDir is private to the app, so a file name maps to one path per app.
        return new File(context.getFilesDir(), fileName).getAbsolutePath();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
