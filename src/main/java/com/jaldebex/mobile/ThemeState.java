package com.jaldebex.mobile;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class ThemeState {
    private ThemeState() {}

    // Whether the device is in dark (night) mode.
    public static boolean isDark() {
        int night = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }
}
