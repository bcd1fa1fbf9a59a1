/*
 * Tags each list row as an ad (TYPE_AD) or a FolderData entry (TYPE_DATA), with data allowed to be
 * null.
 */
package com.ab.videoplayer.adapters.data

import com.ab.videoplayer.models.FolderData

data class DataSetForFolder(
    var type: Int,
    var data: FolderData?
) {
    companion object {
        const val TYPE_AD = 0
        const val TYPE_DATA = 1
    }
}
