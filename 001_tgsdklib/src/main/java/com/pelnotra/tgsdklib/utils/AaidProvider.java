package com.pelnotra.tgsdklib.utils;

import android.content.Context;

/**
 * Reads the advertising id from Google Play services' AdvertisingIdClient when the host app
 * bundles it. Must not run on the main thread.
 */
public class AaidProvider {

    private static AaidProvider instance;
    private final Context context;

    private AaidProvider(Context context) {
        this.context = context;
    }

    public static synchronized AaidProvider getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an Activity; the contexts
            // of later calls are ignored.
            instance = new AaidProvider(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Throws when Play services is absent or cannot give an id; callers go on with "".
     */
    public String getAaid() throws Exception {
        // Found by reflection, so Play services is not needed at compile time; when it is absent,
        // this throws ClassNotFoundException.
        Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
        return (String) info.getClass().getMethod("getId").invoke(info);
    }
}
