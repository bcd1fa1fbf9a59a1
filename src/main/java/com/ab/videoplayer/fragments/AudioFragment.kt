/*
 * Shows audio entries from MediaHelper in a RecyclerView, with a search box that filters them by
 * name. onCreateView must run first, because it builds the helper and adapter that the other
 * methods use. updateViews sorts by the stored preferences and keeps the result in mediaFiles.
 * search filters that kept list rather than querying again.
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
import com.ab.videoplayer.adapters.AudioAdapter
import com.ab.videoplayer.application.App
import com.ab.videoplayer.database.entities.Video
import com.ab.videoplayer.database.helper.MediaHelper
import com.pixplicity.easyprefs.library.Prefs

class AudioFragment : Fragment() {

    private lateinit var mediaFiles: List<Video>

    private lateinit var mediaHelper: MediaHelper
    private lateinit var layout: View
    private lateinit var adapter: AudioAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_audio, container, false)

        mediaHelper =
            MediaHelper(
                (activity!!.application as App).daoSession
            )
        adapter = AudioAdapter(context!!, mediaHelper)

        layout.findViewById<RecyclerView>(R.id.recycler)
            .addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))

        layout.findViewById<RecyclerView>(R.id.recycler).adapter = adapter

        updateViews()

        layout.findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Clearing the box passes null, which restores the full kept list instead of
                // filtering by an empty string.
                if (s.isNotEmpty()) search(s.toString()) else search(null)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        return layout
    }

    fun updateViews() {
        // If loading fails, the exception is dropped, so mediaFiles and the adapter keep whatever
        // they held before.
        try {
            mediaFiles =
                when (Prefs.getInt("type", MediaHelper.TYPE_NULL)) {
                    MediaHelper.TYPE_NAME -> mediaHelper.getAudiosOrderByName(Prefs.getBoolean("order", true))
                    MediaHelper.TYPE_DURATION -> mediaHelper.getAudiosOrderByDuration(Prefs.getBoolean("order", true))
                    MediaHelper.TYPE_SIZE -> mediaHelper.getAudiosOrderBySize(Prefs.getBoolean("order", true))
                    else -> mediaHelper.audios
                }
            adapter.setAudios(mediaFiles)
            adapter.notifyDataSetChanged()
        } catch (ex: Exception) {
        }
    }

    fun search(search: String?) {
        if (search == null) {
            adapter.setAudios(mediaFiles)
            adapter.notifyDataSetChanged()
        } else {
            // Both sides are lowercased, so the match ignores case. For example, "rock" matches
            // "Classic ROCK.mp3".
            adapter.setAudios(mediaFiles.filter { m -> m.name.toLowerCase().contains(search.toLowerCase()) })
            adapter.notifyDataSetChanged()
        }
    }

    fun toggleSearch() {
        // Only VISIBLE and GONE are toggled, so an INVISIBLE search bar is left unchanged.
        when (layout.findViewById<View>(R.id.searchLayout).visibility) {
            View.VISIBLE -> layout.findViewById<View>(R.id.searchLayout).visibility = View.GONE
            View.GONE -> layout.findViewById<View>(R.id.searchLayout).visibility = View.VISIBLE
        }
    }
}
