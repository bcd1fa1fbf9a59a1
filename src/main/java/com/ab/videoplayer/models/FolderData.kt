/*
 * Groups videos under a folder name in a growable list.
 */
package com.ab.videoplayer.models

import com.ab.videoplayer.database.entities.Video

class FolderData (var name: String){
    var videos = ArrayList<Video>()
}
