/*
 * Callbacks a banner ad reports for showing, load failure, closing and clicks.
 */
package com.pelnotra.tgsdklib;

public interface TGADBannerListener {

    void onShow();

    void onBannerLoadFailed(String errorMessage);
    void onClose();
    void onClicked();
}
