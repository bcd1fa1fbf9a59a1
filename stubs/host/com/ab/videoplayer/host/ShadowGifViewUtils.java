// Stand-in, for Robolectric runs only, for the native GIF decoding behind android-gif-drawable
// 1.2.28's package-private pl.droidsonroids.gif.GifViewUtils: no resource is taken as a GIF, so
// GifImageView shows its image through plain ImageView.
package com.ab.videoplayer.host;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadow of GifViewUtils. The real setResource decodes a drawable or raw resource with the
 * library's native decoder, which is not loaded on the host. Returning false makes GifImageView
 * fall back to ImageView.setImageResource / setBackgroundResource, so a PNG shows as a plain
 * bitmap.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    /**
     * @param view      the GifImageView
     * @param isSrc     true for the image, false for the background
     * @param resId     the resource asked for
     * @return always false: the resource was not set as a GIF
     */
    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        // The library returns true once it sets a GIF, but this stub never does.
        return false;
    }
}
