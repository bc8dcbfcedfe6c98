package com.fenvaro.tools.led_scroller.util;

import android.content.Context;

/** Converts density-independent pixels to pixels. */
public final class DensityUtils {
    private DensityUtils() {
    }

    /** dp to px: dp times the display density, rounded. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
