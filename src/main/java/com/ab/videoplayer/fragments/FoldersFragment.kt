/*
 * Groups every stored video by the name of its parent directory and shows those groups in one
 * list, with a second list for the videos of a chosen folder. updateViews rebuilds the folder
 * groups from the media helper. showVideos and closeVideos open and close the video list and keep
 * the activity's isVideosOpen flag and currentFolder in step. search then filters whichever list
 * that flag says is open. onCreateView must run first, since it sets the helper and both adapters
 * that the other methods use.
 */
package com.ab.videoplayer.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText

import com.ab.videoplayer.R
import com.ab.videoplayer.activities.MainActivity
import com.ab.videoplayer.adapters.FolderAdapter
import com.ab.videoplayer.application.App
import com.ab.videoplayer.database.entities.Video
import com.ab.videoplayer.database.helper.MediaHelper
import com.ab.videoplayer.models.FolderData

class FoldersFragment : Fragment() {

    // views
    private lateinit var layout: View
    private lateinit var mediaHelper: MediaHelper

    // videos and folders
    private lateinit var folders: ArrayList<FolderData>
    private lateinit var mediaFiles: List<Video>

    // current folder
    private var currentFolder: String? = null
    // adapter
    private lateinit var folderAdapter: FolderAdapter
    private lateinit var videoAdapter: FolderAdapter


    // initial method
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // get converted layout
        layout = inflater.inflate(R.layout.fragment_folders, container, false)
        // If the host activity is not a MainActivity, the cast throws and the exception is
        // ignored, so the keyboard mode is simply left unchanged.
        try {
            // keyboard hide
            (activity as MainActivity).window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        } catch (ex: Exception) {}
        // get media helper
        mediaHelper = MediaHelper((activity!!.application as App).daoSession)
        // get adapter
        try {
            // init adapter
            folderAdapter = FolderAdapter(0, this, activity as MainActivity, mediaHelper)
            // The two adapters are built the same way except for the first argument, so one
            // adapter class serves both lists.
            videoAdapter = FolderAdapter(1, this, activity as MainActivity, mediaHelper)
            // set adapter
            val foldersView = layout.findViewById<RecyclerView>(R.id.foldersContainer)
            foldersView.adapter = folderAdapter
            val videosView = layout.findViewById<RecyclerView>(R.id.videosContainer)
            videosView.adapter = videoAdapter
            updateViews()
            folderAdapter.setFolders(folders)
            folderAdapter.notifyDataSetChanged()
            val searchEdit = layout.findViewById<EditText>(R.id.search)
            searchEdit.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // This runs after every edit, so the filter is applied again on each
                    // keystroke. Empty text matches every item, because contains("") is true.
                    search(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            })
        } catch (ex: Exception) {}
        // return converted layout
        return layout
    }

    fun search(search: String) {
        if (!(activity as MainActivity).isVideosOpen) {
            // The filter always starts from the full folders list, not the shown one, so deleting
            // characters widens the results again.
            folderAdapter.setFolders(folders.filter { folder -> folder.name!!.toLowerCase().contains(search.toLowerCase()) })
            folderAdapter.notifyDataSetChanged()
        } else {
            if (currentFolder != null) {
                try {
                    // This takes the first folder whose name equals currentFolder. If none
                    // matches, [0] throws, and the error is printed rather than passed up.
                    val videos =
                            ArrayList(folders.filter { folder -> folder.name.equals(currentFolder) }[0].videos.filter { video -> video.name!!.toLowerCase().contains(search.toLowerCase()) })
                    videoAdapter.setFolderVideos(videos)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    fun updateViews() {
        // get all videos
        mediaFiles = mediaHelper.videos
        // clear current folders
        folders = ArrayList()
        // sort mediaFiles for folder
        for (media in mediaFiles) {
            // get folder
            val folder = media.data!!.split("/")
            // The second-to-last path segment is the folder name, so "/sdcard/Movies/clip.mp4"
            // gives "Movies". Folders in different directories that share a name are merged into
            // one group.
            val folderName = folder[folder.size - 2]
            // get current folder
            var containsFolder = false
            var containsFolderId = -1
            // A linear scan by name, which finds an existing group for this folder if there is
            // one.
            for (i in 0 until folders.size) {
                if (folders[i].name.equals(folderName)) {
                    containsFolder = true
                    containsFolderId = i
                    break
                }
            }
            // push media
            if (!containsFolder) {
                // add new videos array
                val newFolder = FolderData(folderName)
                newFolder.videos.add(media)
                folders.add(newFolder)
            } else {
                if (containsFolderId != -1) {
                    folders[containsFolderId].videos.add(media)
                }
            }
        }
        // set folders to folder adapter
        folderAdapter.setFolders(folders)
    }

    fun showVideos(folderData: FolderData) {
        layout.findViewById<View>(R.id.videosContainer).visibility = View.VISIBLE
        videoAdapter.setFolderVideos(folderData.videos)
        (activity as MainActivity).isVideosOpen = true
        // Only the name is kept, and search uses it to find the folder again in folders.
        currentFolder = folderData.name
    }

    fun closeVideos() {
        layout.findViewById<View>(R.id.videosContainer).visibility = View.GONE
        (activity as MainActivity).isVideosOpen = false
        currentFolder = null
    }

    fun toggleSearch() {
        val search = layout.findViewById<View>(R.id.searchLayout)
        // Only VISIBLE and GONE are toggled, so a view that is INVISIBLE stays as it is.
        when(search.visibility) {
            View.VISIBLE -> search.visibility = View.GONE
            View.GONE -> search.visibility = View.VISIBLE
        }
    }

}
