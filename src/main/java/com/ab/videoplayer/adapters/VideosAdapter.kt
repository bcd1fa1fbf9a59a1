/*
 * Supplies a RecyclerView with video rows, optionally interleaved with banner-ad rows, and handles
 * each row's play, rename, delete and share actions. setVideos or setVideosNoAds builds the typed
 * row list `videos`. getItemViewType reads each row's type, onCreateViewHolder picks a layout from
 * it, and onBindViewHolder fills only the video rows. Taps go to ViewHolder.onClick, which either
 * opens a popup menu leading to renameVideo, deleteFile or shareVideo, or starts PlayerActivity.
 * Rename and delete change the file on disk, then the database through a MediaHelper built from
 * the App's daoSession, then notify the adapter. One of the two setters must run before the
 * RecyclerView asks for the item count.
 */
package com.ab.videoplayer.adapters

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import com.ab.videoplayer.R
import com.ab.videoplayer.activities.MainActivity
import com.ab.videoplayer.activities.PlayerActivity
import com.ab.videoplayer.ad.AdManager
import com.ab.videoplayer.adapters.data.DataSetForAudioVideo
import com.ab.videoplayer.application.App
import com.ab.videoplayer.background.BackgroundPlayer
import com.ab.videoplayer.database.entities.Video
import com.ab.videoplayer.database.helper.MediaHelper
import com.ab.videoplayer.utils.Helper

import java.io.File
import java.util.concurrent.TimeUnit

class VideosAdapter(val context: Context, val mediaHelper: MediaHelper) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row list shared by every adapter method, with ad rows counted in the positions. It is
     * lateinit, so getItemCount or any bind before setVideos or setVideosNoAds throws
     * UninitializedPropertyAccessException.
     */
    lateinit var videos: ArrayList<DataSetForAudioVideo>
    /**
     * Read only in onCreateViewHolder, so it must be set before holders are created. Holders that
     * already exist keep their layout.
     */
    var isBottomSheet = false

    /**
     * Replaces the row list but does not notify the adapter. The loop's upper bound adds one ad
     * row per 15 videos to the count. For 16 videos, (16 - 1) / 15 = 1 and i runs 0..17: ads at
     * rows 0 and 16, videos at the other 16 rows. For an empty list, (0 - 1) / 15 truncates to 0,
     * so the result is a single ad row.
     */
    fun setVideos(videosList: List<Video>) {
        val videos = ArrayList<DataSetForAudioVideo>()
        // Every 16th row (starting with the first) is a banner ad
        for (i in 0..videosList.size + (videosList.size - 1) / 15) {
            when {
                i % 16 == 0 -> videos.add(DataSetForAudioVideo(DataSetForAudioVideo.TYPE_AD, null))
                else -> videos.add(DataSetForAudioVideo(DataSetForAudioVideo.TYPE_DATA, videosList[i - i / 16 - 1]))
            }
        }
        this.videos = videos
    }

    /**
     * One row per video with no ad rows, so adapter positions equal list indices. Like setVideos,
     * it does not notify the adapter.
     */
    fun setVideosNoAds(videosList: List<Video>) {
        val videos = ArrayList<DataSetForAudioVideo>()
        for (i in videosList.indices) {
            videos.add(DataSetForAudioVideo(DataSetForAudioVideo.TYPE_DATA, videosList[i]))
        }
        this.videos = videos
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        when {
            isBottomSheet -> {
                // The bottom-sheet check comes before the view type, so in a bottom sheet every
                // row, TYPE_AD included, gets the video layout and a ViewHolder.
                val view = View.inflate(parent.context, R.layout.recycler_video_sheet_view, null)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                holder = ViewHolder(view)
            }
            // Reached only outside a bottom sheet. The ad layout's root must be a LinearLayout for
            // the cast below to succeed.
            viewType == DataSetForAudioVideo.TYPE_AD -> {
                val view = View.inflate(parent.context, R.layout.recycler_ad_view, null)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                // Each ad row holder gets its own banner when it is created. onBindViewHolder
                // leaves TYPE_AD rows unchanged, so a recycled ad holder keeps its banner.
                val adView = AdManager.getBannerAd(context)
                (view as LinearLayout).addView(adView)

                holder = AdViewHolder(view)
            }
            else -> {
                // Video rows outside the sheet have a fixed 85 dp height, while sheet rows wrap
                // their content.
                val view = View.inflate(parent.context, R.layout.recycler_video_view, null)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.dpToPx(85))
                holder = ViewHolder(view)
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only TYPE_DATA rows carry a Video. Ad rows have null data and are skipped here.
        if (videos[position].type == DataSetForAudioVideo.TYPE_DATA) {
            // The cast holds because any TYPE_DATA row gets a ViewHolder on both branches of
            // onCreateViewHolder.
            val holder = holder as ViewHolder
            holder.name.text = videos[position].data!!.name
            // Splits milliseconds into whole minutes and leftover seconds. For example, 125000 ms
            // gives toMinutes = 2 and toSeconds = 125, and 125 - 120 = 5, so the text is "2 min 5
            // sec". A null duration throws here.
            holder.duration.text = videos[position].data!!.duration!!.let {
                TimeUnit.MILLISECONDS.toMinutes(it).toString() + " min " +
                        (TimeUnit.MILLISECONDS.toSeconds(it) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(it))).toString() +
                        " sec"
            }

            // A null or empty thumbnail shows the default drawable instead.
            if (videos[position].data?.thumbnail != null && videos[position].data?.thumbnail != "")
                holder.image.setImageURI(Uri.parse(videos[position].data!!.thumbnail))
            else holder.image.setImageResource(R.drawable.ic_default_music)

            // Converts bytes to mebibytes with two decimals, formatted in the default locale. For
            // example, 5242880 bytes gives "5.00 MB".
            holder.size.text = String.format("%.2f", videos[position].data!!.size!!.toDouble() / 1024 / 1024) + " MB"
        }

    }

    override fun getItemViewType(position: Int): Int {
        return videos[position].type!!
    }

    override fun getItemCount(): Int {
        return videos.size
    }


    fun shareVideo(video: Video) {
        // Handler() binds to the calling thread's Looper, so the share runs on a later pass of
        // that thread's message loop rather than inside the menu callback.
        Handler().post {
            val videoContentUri = Helper.getVideoContentUriFromFilePath(context, video.data!!)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Title")
            shareIntent.type = "video/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(videoContentUri))
            try {
                context.startActivity(Intent.createChooser(shareIntent, "Upload video via:"))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "Couldn't find sharing intent for Video Files", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun renameVideo(video: Video, position: Int) {
        // Without write permission it only requests permission, with request code 1, and returns
        // without showing the dialog. The cast requires the context to be a MainActivity.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context as MainActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            return
        }

        val alert = AlertDialog.Builder(context)
        alert.setTitle("Enter New Name")
        val nameEditText = EditText(context)
        nameEditText.isSingleLine = true
        nameEditText.hint = "Type Here..."

        // Set Edit Text with current name of file
        val name = video.name!!
        // The edit box shows the name without its extension, or whole if it has none. renameFile
        // adds the original extension back.
        nameEditText.setText(name.substringBeforeLast("."))
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(Helper.dpToPx(20), Helper.dpToPx(5), Helper.dpToPx(15), Helper.dpToPx(5))
        nameEditText.layoutParams = params
        nameEditText.gravity = Gravity.START or Gravity.TOP
        nameEditText.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        nameEditText.setLines(1)
        nameEditText.maxLines = 1
        layout.addView(nameEditText, params)
        alert.setView(layout)

        // The position is fixed when the menu item is picked and is passed unchanged to renameFile
        // for notifyItemChanged.
        alert.setPositiveButton("SAVE") { _, _ -> renameFile(video, nameEditText.text.toString(), position) }

        alert.setNegativeButton("CANCEL", null)

        val dialog = alert.create()

        // Set Title
        val title = TextView(context)
        title.text = "Enter New Name"
        title.textSize = 18f
        title.setTextColor(Color.BLACK)
        title.setPadding(Helper.dpToPx(16), Helper.dpToPx(8), Helper.dpToPx(16), Helper.dpToPx(8))
        // The custom title view takes the place of the title set on the builder.
        dialog.setCustomTitle(title)

        dialog.show()

        // The dialog buttons exist only once the dialog is shown, so the theme colour is applied
        // after show().
        val value = TypedValue()
        context.theme.resolveAttribute(R.attr.colorSelectTheme, value, true)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(value.data)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(value.data)

    }

    /**
     * Checks run in order: the source must exist, the new name must be free, and renameTo must
     * succeed. Each failure shows a toast and changes nothing. Example: "/dir/clip.mp4" renamed to
     * "holiday" becomes "/dir/holiday.mp4". Entering the unchanged base name hits the "already
     * exists" branch, because the target is the file itself.
     */
    private fun renameFile(video: Video, newName: String, position: Int) {
        val old = File(video.data)
        val parentFile = old.parentFile
        // Same path as old, rebuilt from its parent and name.
        val target = File(parentFile, old.name)

        var fileExtension: String? = getFileExtension(old)

        val renamed = File(parentFile, if (fileExtension.isNullOrEmpty()) newName else "$newName.$fileExtension")

        if (!target.exists()) {
            Toast.makeText(context, "Couldn't rename the file", Toast.LENGTH_SHORT).show()
        } else if (renamed.exists()) {
            Toast.makeText(context, "This Name Already Exists", Toast.LENGTH_SHORT).show()
        } else if (!target.renameTo(renamed)) {
            Toast.makeText(context, "Couldn't rename file!", Toast.LENGTH_SHORT).show()
        } else {
            // The Video here is the object held in the `videos` list, so rebinding the row shows
            // the new name. The change is written to the database before the row is refreshed. If
            // the database update returns false, the file stays renamed but the row is not
            // refreshed.
            video.name = renamed.name
            video.data = renamed.path

            if (MediaHelper((context.applicationContext as App).daoSession).update(video))
                notifyItemChanged(position)
        }
    }

    /**
     * Returns the text after the last dot, or "" when there is none. For example, "a.b.mp4" gives
     * "mp4".
     */
    private fun getFileExtension(file: File): String {
        var ext: String
        val fileName: String? = file.name

        try {
            // A name with no dot has no extension. A null name ends up in the catch and gives "".
            ext = fileName!!.substringAfterLast(".", "")
        } catch (e: Exception) {
            ext = ""
        }

        return ext

    }

    /**
     * Same permission gate as renameVideo: it requests permission and returns, which requires a
     * MainActivity context.
     */
    fun deleteFile(video: Video, position: Int) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context as MainActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            return
        }

        val builder = AlertDialog.Builder(context)
        builder.setMessage("Are you sure you want to delete \"${video.name}\" from your device?")
                .setPositiveButton("Cancel", null)
                .setNegativeButton("Delete") { _, _ ->
                    try {
                        val file = File(video.data)
                        // The database row is removed only after the file is deleted. If the
                        // database delete returns false, the file is gone but the list row stays.
                        if (file.delete()) {
                            if (MediaHelper((context.applicationContext as App).daoSession).delete(video)) {
                                notifyItemRemoved(position)
                                // The list is not rebuilt here, so later rows shift up by one and
                                // the ad spacing set by setVideos no longer holds for them.
                                videos.removeAt(position)
                            }
                        } else Toast.makeText(context, "Something went wrong while deleting this file", Toast.LENGTH_LONG).show()

                    } catch (e: Exception) {
                        Toast.makeText(context, "Something went wrong while deleting this file", Toast.LENGTH_LONG).show()
                        e.printStackTrace()
                    }
                }

        val dialog = builder.create()
        dialog.show()

        val value = TypedValue()
        context.theme.resolveAttribute(R.attr.colorSelectTheme, value, true)
        // As in renameVideo, the buttons are coloured after show(), once they exist.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(value.data)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(value.data)
    }


    /**
     * Holder for video rows. One listener serves both the options icon and the whole row, and
     * onClick tells them apart by identity.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val name: TextView = itemView.findViewById(R.id.name)
        val duration: TextView = itemView.findViewById(R.id.duration)
        var image: ImageView = itemView.findViewById(R.id.imag)
        var size: TextView = itemView.findViewById(R.id.size)
        var options: ImageView = itemView.findViewById(R.id.options)

        init {
            options.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            when {
                view === options -> {
                    val pm = PopupMenu(context, options)
                    pm.inflate(R.menu.file_menu)
                    // adapterPosition is read when a menu item is chosen, so it reflects any rows
                    // moved since the holder was bound.
                    pm.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.menuRename -> renameVideo(videos[adapterPosition].data!!, adapterPosition)
                            R.id.menuDelete -> deleteFile(videos[adapterPosition].data!!, adapterPosition)
                            R.id.menuShare -> shareVideo(videos[adapterPosition].data!!)
                        }
                        true
                    }
                    pm.show()

                }
                else -> {
                    // Stops the background player service before starting the player, so the two
                    // do not play at once.
                    if (BackgroundPlayer.isRunning)
                        context.stopService(Intent(context, BackgroundPlayer::class.java))

                    val intent = Intent(context, PlayerActivity::class.java)
                    // PlayerActivity receives the video's id and a flag marking it as a video.
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing PlayerActivity in the task,
                    // clearing any activities above it.
                    intent.putExtra("id", videos[adapterPosition].data!!.id)
                    intent.putExtra("video", true)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Holder for ad rows. It has no fields because the banner is added once, in
     * onCreateViewHolder.
     */
    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
