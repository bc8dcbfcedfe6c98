package com.google.android.play.core.appupdate;

import android.content.Context;

/** The app's own unit helper. */
public final class d_2 {
    private d_2() {
    }

    /** dp to px: dp times the display density, rounded. */
    public static int f0(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
