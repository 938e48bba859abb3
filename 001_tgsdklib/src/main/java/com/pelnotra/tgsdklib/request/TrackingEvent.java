package com.pelnotra.tgsdklib.request;

/**
 * Ad events whose tracking URLs are pinged: video playback, creative loading and the web end card.
 */
public enum TrackingEvent {
    START,
    MIDPOINT,
    COMPLETE,
    FAIL,
    CANCEL,
    LOADBEGIN,
    LOADFAIL,
    LOADSUCCESS,
    /**
     * The constants from here on are for the web end card.
     */
    WEBSTART,
    WEBCLOSE,
    WEBCLICK,
    WEBLOADBEGIN,
    WEBLOADFAIL,
    WEBLOADSUCCESS
}
