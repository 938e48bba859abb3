/*
 * Holds process-wide settings in a lazily created singleton: TGADSDK.initialize fills these plain
 * mutable fields, and other code reads them directly.
 */
package com.pelnotra.tgsdklib;

public class TGADConfig {
    public String appId = "";
    public boolean json = true;
    public String bestSite = "";
    /**
     * Package-private; initialize stores the publisher id here, and "0" remains until then.
     */
    String tgid = "0";
    public String id = "";

    public static TGADConfig sharedInstance() {
        if (TGADConfig.instance == null) {
            synchronized (TGADConfig.class) {
                if (TGADConfig.instance == null) {
                    TGADConfig.instance = new TGADConfig();
                }
            }
        }
        return TGADConfig.instance;
    }

    private static volatile TGADConfig instance = null;

    public String userAgent = "";
}
