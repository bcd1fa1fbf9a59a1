/*
 * Shows a searchable list of videos in a RecyclerView. onCreateView builds the MediaHelper and
 * adapter, then updateViews loads videos in the order set in Prefs into mediaFiles and passes them
 * to the adapter. Typing in the search box filters mediaFiles by name, and an empty box restores
 * the full list. updateThumbnails changes one item's thumbnail in place. search and
 * updateThumbnails read mediaFiles, so updateViews must have filled it first, and toggleSearch
 * needs layout from onCreateView.
 */
package com.ab.videoplayer.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.ab.videoplayer.R
import com.ab.videoplayer.adapters.VideosAdapter
import com.ab.videoplayer.application.App
import com.ab.videoplayer.database.entities.Video
import com.ab.videoplayer.database.helper.MediaHelper
import com.pixplicity.easyprefs.library.Prefs

class VideoFragment : Fragment() {

    private lateinit var adapter: VideosAdapter
    private lateinit var layout: View
    /**
     * Full list from the last successful updateViews. Search results go into separate lists, so
     * filtering never shrinks this one.
     */
    private lateinit var mediaFiles: List<Video>
    private lateinit var mediaHelper: MediaHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        layout = inflater.inflate(R.layout.fragment_video, container, false)
        val daoSession = (activity!!.application as App).daoSession
        mediaHelper = MediaHelper(daoSession)
        adapter = VideosAdapter(context!!, mediaHelper)
        layout.findViewById<RecyclerView>(R.id.recycler).addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        layout.findViewById<RecyclerView>(R.id.recycler).adapter = adapter

        updateViews()
        layout.findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // An empty box passes null, so search shows all of mediaFiles instead of matching
                // every name against an empty string.
                if (s.isNotEmpty())
                    search(s.toString())
                else
                    search(null)

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        return layout
    }

    fun updateViews() {
        try {

            // The "type" preference picks the sort key, and "order" (default true) is passed to
            // the helper's ordering call. An unset or unknown type falls back to
            // mediaHelper.videos.
            mediaFiles = when (Prefs.getInt("type", MediaHelper.TYPE_NULL)) {
                MediaHelper.TYPE_NAME -> mediaHelper.getVideosOrderByName(Prefs.getBoolean("order", true))
                MediaHelper.TYPE_DURATION -> mediaHelper.getVideosOrderByDuration(Prefs.getBoolean("order", true))
                MediaHelper.TYPE_SIZE -> mediaHelper.getVideosOrderBySize(Prefs.getBoolean("order", true))
                else -> mediaHelper.videos
            }
            adapter.setVideos(mediaFiles)
            adapter.notifyDataSetChanged()

        } catch (e: Exception) {

        }
    }

    fun updateThumbnails(ids: LongArray, imgs: Array<String>) {

    }

    fun updateThumbnails(id: Long, img: String) {
        try {
            // Keeps only videos with this id. If none matches, videos[0] throws and the catch only
            // prints the trace, so nothing changes.
            val videos = mediaFiles.filter { it.id != null && it.id == id }
            val index = mediaFiles.indexOf(videos[0])
            // Sets the thumbnail on the Video object itself, then notifyItemChanged redraws only
            // the row at that index.
            mediaFiles[index].thumbnail = img
            adapter.notifyItemChanged(index)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun search(search: String?) {
        if (search == null){
            adapter.setVideos(mediaFiles)
            adapter.notifyDataSetChanged()
            return
        }
        // Case-insensitive substring match on the video name
        val list = ArrayList<Video>()
        for (media in mediaFiles) {
            if (media.name!!.toLowerCase().contains(search.toLowerCase()))
                list.add(media)
        }
        // The adapter gets the filtered copy while mediaFiles stays whole, so clearing the search
        // can bring back every video.
        adapter.setVideos(list)
        adapter.notifyDataSetChanged()
    }

    fun toggleSearch() {
        // Only VISIBLE and GONE are swapped. A view that is INVISIBLE matches neither branch and
        // stays as it is.
        when {
            layout.findViewById<View>(R.id.searchLayout).visibility == View.VISIBLE -> layout.findViewById<View>(R.id.searchLayout).visibility = View.GONE
            layout.findViewById<View>(R.id.searchLayout).visibility == View.GONE -> layout.findViewById<View>(R.id.searchLayout).visibility = View.VISIBLE
        }
    }

}
