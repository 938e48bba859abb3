package com.pelnotra.tgsdklib;

public interface TGADInterstitialListener {
    void preloadSuccess();
    void adWillLoad();
    /**
     * progress is passed through as a double; its unit is set by the caller.
     */
    void adIsLoading(double progress);
    void adDidLoad();
    void adWillShow();
    void webDidClick();
    void adDidClosed();
    /**
     * dataError also receives "Could show return false" when show is called before an ad is ready.
     */
    void dataError(String error_msg);
    void adError(String error_msg);
}
