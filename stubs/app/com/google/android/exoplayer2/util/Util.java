// Stand-in for ExoPlayer 2's Util: builds a user agent string from the app's name and version.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
    private Util() {
    }

    /** For example "VideoPlayer/1.0 (Linux;Android 15)"; "?" stands for an unknown version. */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }
        if (versionName == null) {
            versionName = "?";
        }
        // Unlike ExoPlayer's, no ExoPlayerLib version is appended.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
