package com.pelnotra.tgsdklib.utils;

import android.widget.ProgressBar;

import java.lang.reflect.Field;

/**
 * A ProgressBar made in code has the indeterminate-only default style, which ignores
 * setIndeterminate(false); this clears that flag so it can show progress.
 */
public class ProgressBarStyler {

    public static void applyStyle(ProgressBar progressBar) {
        try {
            // A private framework field. If it is missing or blocked, the failure is only logged
            // and the bar stays indeterminate-only.
            Field onlyIndeterminate = ProgressBar.class.getDeclaredField("mOnlyIndeterminate");
            onlyIndeterminate.setAccessible(true);
            onlyIndeterminate.setBoolean(progressBar, false);
        } catch (Exception e) {
            TGADUtil.warning("progress style: " + e);
        }
    }
}
