package com.pelnotra.tgsdklib.interstitial;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interstitial state shared by the manager and its view: the creative list, the one loaded and the
 * one on screen.
 */
class InterstitialState {

    private static InterstitialState instance;

    /**
     * Only creation is synchronized. The fields themselves are read and written with no lock.
     */
    static synchronized InterstitialState getInstance() {
        if (instance == null) {
            instance = new InterstitialState();
        }
        return instance;
    }

    JSONArray creatives;
    /**
     * Index of the next creative to show. It may equal creatives.length() once all have been
     * shown.
     */
    int creativeIndex = 0;
    String expirationTime;
    boolean isImage = false;
    boolean isLoaded = false;
    String downloadedPath = "";
    /**
     * Cache file names alternate between 1 and 2.
     */
    int fileIndex = 1;
    /**
     * The companion on screen, set by show.
     */
    JSONObject companion;
    /**
     * The companion being loaded, set by loadCompanion.
     */
    JSONObject loadingCompanion;
}
