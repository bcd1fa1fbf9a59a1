/*
 * Tags each folder list row as an ad (TYPE_AD) or a Video entry (TYPE_DATA), with data allowed to
 * be null.
 */
package com.ab.videoplayer.adapters.data

import com.ab.videoplayer.database.entities.Video

data class DataSetForFolderVideo(
    var type: Int,
    var data: Video?
) {
    companion object {
        const val TYPE_AD = 0
        const val TYPE_DATA = 1
    }
}
