/*
 * Keeps rewarded-ad state in one shared instance of the base config, whose public and
 * package-level fields are read and written directly by other code.
 */
package com.pelnotra.tgsdklib.reward;

import com.pelnotra.tgsdklib.TGADConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGADRewardConfig extends TGADConfig {
    /*------------------单例------------------*/
    private static volatile TGADRewardConfig instance;

    /**
     * The volatile field and the second null check inside the lock ensure that threads racing on
     * the first call build only one instance.
     */
    public static TGADRewardConfig getInstance() {
        if (instance == null) {
            synchronized (TGADRewardConfig.class) {
                if (instance == null) {
                    instance = new TGADRewardConfig();
                }
            }
        }
        return instance;
    }

    public int currentAdTag = 0;
    public int playedAdTag = 0;
    int fileTag = 1;
    int downloadAdTag = 0;
    public boolean playedAppInstalled = false;
    /**
     * These JSON references and adTitle and expirationTime start as null until assigned, unlike
     * the paths, which start empty.
     */
    public JSONObject currentLinear;
    public JSONObject currentCompanion;
    public String currentADPath = "";
    public String playedADPath = "";
    public JSONArray creatives;
    String adTitle;
    String expirationTime;
}
