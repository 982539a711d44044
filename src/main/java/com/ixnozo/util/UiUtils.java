package com.ixnozo.util;

import android.content.Context;

public class UiUtils {

    /**
     * dp to pixels on this screen, rounded.
     */
    public static int d2p(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
