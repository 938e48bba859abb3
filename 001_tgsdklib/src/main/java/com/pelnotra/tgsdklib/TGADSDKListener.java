/*
 * Callbacks for a reward-video ad's lifecycle, from preload and loading progress through showing,
 * video completion, clicks and closing, plus data and ad errors.
 */
package com.pelnotra.tgsdklib;

public interface TGADSDKListener {
    void preloadSuccess();
    void adWillLoad();
    void adIsLoading(double progress);
    void adDidLoad();
    void adWillShow();
    void adVideoCompleted();
    void videoDidClick();
    void webDidClick();
    void adDidClosed();
    void dataError(String error_msg);
    void adError(String error_msg);
}
