package com.ab.videoplayer.utils

import android.content.ContentUris
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * Static helpers, read from the display's own metrics so they need no view or activity.
 */
class Helper {

    companion object {

        /**
         * Width of the display in pixels, in the current orientation.
         */
        fun getScreenWidth(): Int {
            // Taken from Resources.getSystem(), so it needs no context and reflects the display
            // rather than any one window.
            return Resources.getSystem().displayMetrics.widthPixels
        }

        /**
         * Height of the display in pixels, in the current orientation.
         */
        fun getScreenHeight(): Int {
            return Resources.getSystem().displayMetrics.heightPixels
        }

        /**
         * Converts dp to pixels by the display density, rounded to the nearest pixel; e.g. 85 dp
         * at density 2.0 gives 170 px.
         */
        fun dpToPx(dp: Int): Int {
            // Math.round rounds halves up: 85 dp at density 1.5 is 127.5, which gives 128 px.
            return Math.round(dp * Resources.getSystem().displayMetrics.density)
        }

        /**
         * Content URI of the media store video row whose DATA is this path, e.g.
         * content://media/external/video/media/42. A path the store has no row for gives the
         * file's own URI (file:///...).
         */
        fun getVideoContentUriFromFilePath(context: Context, path: String): String {
            val cursor = context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Video.Media._ID),
                    MediaStore.Video.Media.DATA + "=?",
                    arrayOf(path), null)

            // use closes the cursor even on the early return; query may give null, and that case
            // falls through to the file URI.
            cursor?.use {
                if (it.moveToFirst()) {
                    // The _ID column is in the projection, so its index is never -1 here.
                    val id = it.getLong(it.getColumnIndex(MediaStore.Video.Media._ID))
                    return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString()
                }
            }

            return Uri.fromFile(File(path)).toString()
        }
    }
}
