/*
 * Holds ad settings in one lazily created shared instance whose fields are exposed for direct
 * reading and writing.
 */
package com.pelnotra.tgsdklib;

public class TGADConfig {

    private static volatile TGADConfig instance;

    public String appId = "";
    public boolean json = true;
    public String bestSite = "";
    public String id = "";
    public String userAgent = "";
    String tgid = "0";

    public static TGADConfig sharedInstance() {
        if (instance == null) {
            synchronized (TGADConfig.class) {
                // Rechecking inside the lock, with the volatile field, stops concurrent first
                // calls from creating two instances.
                if (instance == null) {
                    instance = new TGADConfig();
                }
            }
        }
        return instance;
    }
}
