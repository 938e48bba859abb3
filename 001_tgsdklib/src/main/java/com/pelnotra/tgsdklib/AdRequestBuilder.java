/*
 * Assembles the JSON body of an ad request from app, device and user details plus SDK settings
 * read from TGADConfig and TGADSDK. buildAdParams is the entry point: it picks the interstitial
 * builder for ad type "3" and the base builder otherwise. Both builders set the static activity
 * before calling the app, device and user helpers, because putPhoneInfo and buildUserInfo read
 * that field instead of taking a parameter. Each helper fills its own JSONObject and catches its
 * own exceptions, so a failure leaves that object partly filled rather than aborting the request.
 * A signed token binds the app identity to the device's boot time and wall-clock time.
 */
package com.pelnotra.tgsdklib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.core.content.ContextCompat;

import com.pelnotra.tgsdklib.utils.TGADUtil;
import com.pelnotra.tgsdklib.utils.SignUtil;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestBuilder {
    /**
     * Shared across calls and read by putPhoneInfo and buildUserInfo. It holds the activity of the
     * most recent build call, which is why each builder assigns it before any helper runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;

    /**
     * 构建广告请求包体
     *
     * @param activity 宿主 activity
     * @param posType 广告位类型
     * @return 请求参数
     */
    public static JSONObject buildAdParams(Activity activity, String posType,int w,int h) {

        // posType must be non-null, because it is dereferenced here before the empty check in the
        // builders. Only "3", in any case, gets the width and height fields. For example, posType
        // "3" with w=320 and h=480 adds adw 320 and adh 480, while "1" ignores w and h.
        if (posType.equalsIgnoreCase("3")) {
            return buildInterstitialParams(activity, posType, w, h);
        } else {
            return buildBaseParams(activity, posType);
        }
    }

    /**
     * Adds, in order, type, adtype, app, device, user, source, version, token, gdpr, agerestricted
     * and integration. A JSONException at any step skips the remaining puts, so the caller can
     * receive an object missing its later keys.
     */
    private static JSONObject buildBaseParams(Activity activity, String posType) {

        // Must come before buildDeviceInfo and buildUserInfo, which reach the activity through
        // this static field.
        AdRequestBuilder.activity = activity;
        JSONObject data = new JSONObject();

        try {

            // 数据返回类型
            String type = TGADConfig.sharedInstance().json ? "json" : "xml";
            // The global config flag picks the format: true asks for "json", false for "xml".
            data.put("type", type);
            // An empty posType falls back to ad type "0".
            String adType = "0";
            if (!TextUtils.isEmpty(posType))
                adType = posType;

            data.put("adtype", adType);

            JSONObject appConfig = buildAppInfo(activity);
            data.put("app", appConfig);
            JSONObject deviceConfig = buildDeviceInfo(activity);
            data.put("device", deviceConfig);
            data.put("user", buildUserInfo());
            data.put("source", "PelnoTra");
            data.put("version", "1.0.9");
            // The token input is the plain concatenation, with no separators, of appid, channelid,
            // bundle, name, appv, starttime and time. If buildAppInfo or buildDeviceInfo stopped
            // early and a key is missing, getString throws JSONException. The body is then
            // returned without token, gdpr, agerestricted or integration.
            String t = appConfig.getString("appid") + appConfig.getString("channelid")
                    + appConfig.getString("bundle") + appConfig.getString("name")
                    + appConfig.getString("appv") + deviceConfig.getString("starttime")
                    + deviceConfig.getString("time");
            data.put("token", SignUtil.sign(t));
            // Consent and age flags are read from the TGADSDK singleton at build time, so a change
            // made after this call does not reach a body that is already built.
            data.put("gdpr", TGADSDK.sharedInstance().getUserGDPRConsentStatus());
            data.put("agerestricted", TGADSDK.sharedInstance().getIsAgeRestrictedUser());
            data.put("integration", "client");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 插屏多2个参数
     *
     * @param activity 宿主 activity
     * @param posType  广告位类型
     * @param adWidth  广告宽度
     * @param adHeight 广告高度
     * @return json params
     */
    private static JSONObject buildInterstitialParams(Activity activity, String posType, int adWidth, int adHeight) {
        // Same steps as buildBaseParams plus adw and adh at the end. The two bodies are separate
        // copies, so a change to one does not reach the other.
        AdRequestBuilder.activity = activity;
        JSONObject data = new JSONObject();

        try {

            // 数据返回类型
            String type = TGADConfig.sharedInstance().json ? "json" : "xml";
            data.put("type", type);
            String adType = "0";
            if (!TextUtils.isEmpty(posType))
                adType = posType;

            data.put("adtype", adType);
            JSONObject appConfig = buildAppInfo(activity);
            data.put("app", appConfig);
            JSONObject deviceConfig = buildDeviceInfo(activity);
            data.put("device", deviceConfig);
            data.put("user", buildUserInfo());
            data.put("source", "PelnoTra");
            data.put("version", "1.0.9");
            String t = appConfig.getString("appid") + appConfig.getString("channelid")
                    + appConfig.getString("bundle") + appConfig.getString("name")
                    + appConfig.getString("appv") + deviceConfig.getString("starttime")
                    + deviceConfig.getString("time");
            data.put("token", SignUtil.sign(t));
            data.put("gdpr", TGADSDK.sharedInstance().getUserGDPRConsentStatus());
            data.put("agerestricted", TGADSDK.sharedInstance().getIsAgeRestrictedUser());
            data.put("integration", "client");
            // Width and height are written as given, with no range check; zero or negative values
            // pass straight through.
            data.put("adw", adWidth);
            data.put("adh", adHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 构建 app 信息
     *
     * @return json object
     */
    private static JSONObject buildAppInfo(Activity context) {
        // Fills appid, channelid, bundle, name and appv. The package lookup happens before any
        // put, so a NameNotFoundException returns an empty object. That empty object later makes
        // the token step in the builders throw.
        JSONObject app = new JSONObject();

        try {
            PackageManager packageManager = null;
            ApplicationInfo applicationInfo = null;
            PackageInfo packageInfo = null;

            // 对应包名，控制台appid，渠道号
            String packname = context.getPackageName();
            // The package manager comes from the application context here and from the activity on
            // the next lookup; both query the same package name.
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(packname, 0);
            packageInfo = context.getPackageManager().getPackageInfo(packname, 0);

            String appId = TGADConfig.sharedInstance().appId;
            // The channel id is a fixed literal and is not read from config.
            String channel = "10009";

            app.put("appid", appId);
            app.put("channelid", channel);

            app.put("bundle", packname);
            // The label and versionCode both feed the token, so an app update or a rename changes
            // the token input.
            app.put("name", packageManager.getApplicationLabel(applicationInfo));
            app.put("appv", String.valueOf(packageInfo.versionCode));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return app;
    }

    /**
     * Collects device fields in a fixed order. An exception at any step is caught below and ends
     * collection, so every key after the failing step is missing. If starttime or time is among
     * them, the token step in the builders then throws.
     */
    @SuppressLint("HardwareIds")
    private static JSONObject buildDeviceInfo(Activity activity) {
        JSONObject device = new JSONObject();

        try {
            String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Type is "5" when the device has no phone radio and "4" otherwise. A null
            // TelephonyManager throws here, the final catch absorbs it, and the device object
            // stays empty.
            int phoneType = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? 5 : 4;
            device.put("type", String.valueOf(phoneType));
            device.put("anid", androidId);
            // aaid is whatever the TGADSDK singleton holds at this moment.
            String aaid = TGADSDK.sharedInstance().aaid;
            device.put("aaid", aaid);
            // Adds telephony, Wi-Fi and MIIT identifier fields through the static activity, which
            // the caller has already set to this same activity.
            putPhoneInfo(device);
            // ip is always sent empty; no address is looked up on the device.
            device.put("ip", "");
            device.put("language", Locale.getDefault().getLanguage());
            device.put("maker", Build.MANUFACTURER);
            device.put("brand", Build.BRAND);
            device.put("model", getDeviceModel());
            device.put("devicename", Build.DEVICE);
            device.put("os", "1");
            device.put("osversion", getOsVersion());
            device.put("apilevel", Build.VERSION.SDK_INT);
            device.put("conntype", getNetworkType(activity));
            // Metrics come from the default display, so width and height follow the current
            // orientation and swap when the device rotates.
            DisplayMetrics dm = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(dm);
            device.put("screenwidth",dm.widthPixels);
            device.put("screenheight",dm.heightPixels);
            device.put("density",dm.density);
            // Orientation codes are landscape 2, portrait 1, and anything else 0.
            int crtOrientation = activity.getResources().getConfiguration().orientation;
            if (crtOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                device.put("orientation",2);
            } else if (crtOrientation == Configuration.ORIENTATION_PORTRAIT) {
                device.put("orientation",1);
            } else {
                device.put("orientation",0);
            }

            // Reports 1 when an su binary exists at either of the two fixed paths and 0 otherwise;
            // no other location is checked.
            boolean jailbroken = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();

            if (jailbroken) {
                device.put("jailbreak",1);
            }else {
                device.put("jailbreak",0);
            }
            // starttime is whole seconds since boot and time is whole seconds since the epoch. For
            // example, 3,725,400 ms of uptime becomes 3725. Both feed the token, so the token
            // input changes every second.
            device.put("starttime",getElapsedSeconds());
            device.put("time",System.currentTimeMillis() / 1000);

            // ua is the last field, so if TGADUtil.getUserAgent throws, only ua is lost.
            String ua = TGADUtil.getUserAgent(activity);
            device.put("ua",ua);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SecurityException e) {//捕获所有权限问题，虽然并不推荐过多的catch块
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return device;
    }

    /**
     * Reads activity from the static field, not a parameter, so it must run after a builder has
     * assigned it. Telephony ids are added only when READ_PHONE_STATE is granted. Without it, imei
     * and imsi are empty, simstatus is 0 and simoperator is absent. On any exception, the catch
     * overwrites the ids with empty values and keeps simoperator if it was already set.
     */
    private static void putPhoneInfo(JSONObject device) {
        try {
            int readPhoneState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (readPhoneState == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                device.put("imei", TGADUtil.getImei(activity));
                device.put("imsi", TGADUtil.getImsi(activity));
                device.put("simoperator", TGADUtil.getSimOperator(activity));

                // Any SIM state other than absent, including locked or unknown states, counts as
                // present (1).
                int simState = telephonyManager.getSimState();
                if (simState != TelephonyManager.SIM_STATE_ABSENT){
                    device.put("simstatus", 1);
                } else {
                    device.put("simstatus", 0);
                }
            } else {
                device.put("imei", "");
                device.put("imsi", "");
                device.put("simstatus", 0);
            }

            // Wi-Fi details are read only below API 23; from API 23 on, all three keys are sent
            // empty. Below API 23 without ACCESS_WIFI_STATE, no mac, routemac or routessid key is
            // added at all.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                int wifiPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE);
                if (wifiPermission == PackageManager.PERMISSION_GRANTED) {
                    WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    String mac = wifiInfo.getMacAddress();
                    device.put("mac", mac);

                    String bssid = wifiInfo.getBSSID();
                    // routemac has its colons stripped. routessid has its surrounding quotes
                    // removed, or is empty when the SSID is not quoted.
                    device.put("routemac", formatMacAddress(bssid));

                    String ssid = wifiInfo.getSSID();
                    device.put("routessid", stripSsidQuotes(ssid));
                }
            } else {
                device.put("mac", "");
                device.put("routemac", "");
                device.put("routessid", "");
            }

            // MIIT identifiers are looked up by key through TGADUtil.getTGSDKConfig and sent
            // exactly as returned.
            String oaid = TGADUtil.getTGSDKConfig("TGSDK_MIITMDID_OAID");
            String vaid = TGADUtil.getTGSDKConfig("TGSDK_MIITMDID_VAID");
            String aaidOAID = TGADUtil.getTGSDKConfig("TGSDK_MIITMDID_AAID");

            device.put("miitmdid_oaid", oaid);
            device.put("miitmdid_vaid", vaid);
            device.put("miitmdid_aaid", aaidOAID);

        } catch (Exception e) {
            // Resets every identifier to its empty default so the device object still carries the
            // keys. A JSONException during the reset is ignored.
            try {
                device.put("imei", "");
                device.put("imsi", "");
                device.put("simstatus", 0);
                device.put("mac", "");
                device.put("routemac", "");
                device.put("routessid", "");
                device.put("miitmdid_oaid", "");
                device.put("miitmdid_vaid", "");
                device.put("miitmdid_aaid", "");
            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Gives the default zone's short standard-time name and ignores daylight time. For example,
     * America/Los_Angeles gives "PST" even in summer in an English locale. Any exception yields an
     * empty string.
     */
    private static String getTimeZoneName() {
        try {
            TimeZone tz = TimeZone.getDefault();
            return tz.getDisplayName(false, TimeZone.SHORT);
        } catch (Exception e) {
        }
        return "";
    }

    private static String getOsVersion() {
        // 两段式版本号补齐为三段
        String[] versions = Build.VERSION.RELEASE.split("\\.");
        // For example, "7.1" becomes "7.1.0" and "8.1.0" is returned unchanged. A single-part "9"
        // also stays "9", because only a length of 2 is padded.
        if (versions.length == 2) {
            return Build.VERSION.RELEASE + ".0";
        }
        return Build.VERSION.RELEASE;
    }

    /**
     * Only tgid and a geography object are filled. lat, long, countrycode and city are always
     * empty strings, and only timezone carries a value. The locale lookup through the static
     * activity sits outside the try, so that field must be set before this runs.
     */
    private static JSONObject buildUserInfo(){
        JSONObject user = new JSONObject();
        JSONObject geo = new JSONObject();

        Locale currentLocale = activity.getResources().getConfiguration().locale;
        String userCountry = currentLocale.getCountry();

        try {
            String tgid = TGADConfig.sharedInstance().tgid;
            user.put("tgid", tgid);
            geo.put("lat", "");
            geo.put("long", "");
            geo.put("countrycode", "");
            geo.put("city","");
            geo.put("timezone",getTimeZoneName());
            user.put("geography",geo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * For example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". Null or empty gives "", and a value
     * without colons is returned as is.
     */
    private static String formatMacAddress(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return "";
        }
        if (mac.contains(":")) {
            return mac.replace(":", "");
        }
        return mac;
    }

    /**
     * WifiInfo wraps UTF-8 SSIDs in double quotes. For example, "\"HomeNet\"" gives "HomeNet",
     * while any unquoted value gives "".
     */
    private static String stripSsidQuotes(String ssid) {
        if (TextUtils.isEmpty(ssid) || !ssid.startsWith("\"") || !ssid.endsWith("\"")) {
            return "";
        }
        return ssid.substring(1, ssid.length() - 1);
    }

    /**
     * Spaces are removed so the model is one token; for example, "Pixel 7 Pro" becomes
     * "Pixel7Pro".
     */
    private static String getDeviceModel() {
        try {
            return Build.MODEL.replace(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unkonwn";
    }

    /**
     * Maps the active network to a code string. Wi-Fi gives "1", the 2G-class subtypes "2", the
     * 3G-class ones "3" and LTE "4". No network, no connection, any other transport or any
     * exception gives "6". An unlisted mobile subtype keeps its subtype name as the code, except
     * the three 3G names tested below, which become "3".
     */
    private static String getNetworkType(Activity activity) {
        String net = "6";
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) {
                return net;
            }

            if (!netInfo.isConnected()) {
                return net;
            } else {

                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    net = "1";
                } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // net holds the subtype name first, so the default branch can test it and
                    // return it when unmatched. In that branch, a null name makes equalsIgnoreCase
                    // throw, and the catch returns "6".
                    net = netInfo.getSubtypeName();

                    switch (netInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            net = "3";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            net = "4";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            net = "2";
                            break;
                        default:
                            // 其余情况返回子类型名称，已知的 3G 名称归为 3
                            if (net.equalsIgnoreCase("TD-SCDMA")
                                    || net.equalsIgnoreCase("WCDMA")
                                    || net.equalsIgnoreCase("CDMA2000")) {
                                net = "3";
                            }
                            break;
                    }

                } else {
                    net = "6";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            net = "6";
        }

        return net;
    }

    /**
     * Whole seconds since boot, counting deep sleep, truncated by integer division. The result is
     * 0 only if the clock call throws.
     */
    private static Long getElapsedSeconds() {
        try {
            return SystemClock.elapsedRealtime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }
}
