/*
 * Backs a RecyclerView list that shows either folders of videos or the videos inside one folder,
 * with a banner ad row at every sixteenth position. The owning fragment passes data through
 * setFolders or setFolderVideos. Each setter rebuilds the backing list that getItemCount,
 * getItemViewType and onBindViewHolder read, so the setter matching the adapter's type must run
 * before the list is laid out. Folder rows call back into the fragment to open a folder. Video
 * rows either start the player or open a menu for share, rename and delete. Rename and delete
 * change the file on disk first, then the media database record, and only then the visible row.
 */
package com.ab.videoplayer.adapters

import android.Manifest
import android.app.AlertDialog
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
import com.ab.videoplayer.adapters.data.DataSetForFolder
import com.ab.videoplayer.adapters.data.DataSetForFolderVideo
import com.ab.videoplayer.application.App
import com.ab.videoplayer.background.BackgroundPlayer
import com.ab.videoplayer.database.entities.Video
import com.ab.videoplayer.database.helper.MediaHelper
import com.ab.videoplayer.fragments.FoldersFragment
import com.ab.videoplayer.models.FolderData
import com.ab.videoplayer.utils.Helper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Shows either folders or the videos of one folder, chosen once by type: 0 lists folders, 1 lists
 * videos, and any other value builds video rows the same way as 1. Row type TYPE_AD is an ad slot
 * and row type TYPE_DATA is a data row.
 */
class FolderAdapter(val type: Int, val context: FoldersFragment, val mainActivity: MainActivity, val mediaHelper: MediaHelper) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Mode codes compared against type; the when in onCreateViewHolder uses them as branch values,
     * so a type of 0 picks folder rows and 1 picks video rows.
     */
    private var folder = 0
    private var video = 1
    /**
     * Row count is n + (n - 1)/15 + 1. With 15 folders that gives 16 rows: row 0 is an ad and rows
     * 1 to 15 are folders. With 16 folders it gives 18 rows, with ads at rows 0 and 16, so every
     * folder still gets exactly one row.
     */
    fun setFolders(folderData: List<FolderData>) {
        val folders = ArrayList<DataSetForFolder>()
        var folderCount = 0
        // every 16th row is an ad slot
        for (i in 0 until folderData.size + (folderData.size - 1) / 15 + 1) {
            // folderCount advances only on data rows, so ad slots never skip a folder. An empty
            // list gives 0 + (-1)/15 + 1 = 1 row, because Kotlin integer division rounds toward
            // zero, leaving a single ad row and no folders.
            if (i % 16 == 0) folders.add(DataSetForFolder(DataSetForFolder.TYPE_AD, null)) else folders.add(DataSetForFolder(DataSetForFolder.TYPE_DATA, folderData[folderCount++]))
        }
        // The whole list is replaced rather than edited, which is why notifyDataSetChanged follows
        // instead of item-level notifications.
        this.folders = folders
         notifyDataSetChanged()
    }

    /**
     * Same layout as setFolders: n + (n - 1)/15 + 1 rows, with an ad at each index divisible by 16.
     */
    fun setFolderVideos(folderData: List<Video>) {
        val videos = ArrayList<DataSetForFolderVideo>()
        var videoCount = 0;
        // every 16th row is an ad slot
        for (i in 0 until folderData.size + (folderData.size - 1) / 15 + 1) {
            // Same index rule as setFolders: videoCount moves only on non-ad rows, and an empty
            // list yields a single ad row.
            if (i % 16 == 0) videos.add(DataSetForFolderVideo(DataSetForFolderVideo.TYPE_AD, null)) else videos.add(DataSetForFolderVideo(DataSetForFolderVideo.TYPE_DATA, folderData[videoCount++]))
        }
        this.videos = videos
        notifyDataSetChanged()
    }

    /**
     * The layout is chosen first by the adapter-wide type and then by the row's viewType from
     * getItemViewType. Any viewType other than the data constant gets an ad row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (type) {
            folder -> if (viewType == DataSetForFolder.TYPE_DATA) {
                val rowView = View.inflate(parent.context, R.layout.recycler_folder_view, null)
                // View.inflate with a null parent drops the layout root's own parameters, so full
                // width and wrapped height are set here by hand.
                val lp = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                rowView.layoutParams = lp
                holder = FolderViewHolder(rowView)
            } else {
                val rowView = View.inflate(parent.context, R.layout.recycler_ad_view, null)
                val lp = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                rowView.layoutParams = lp
                // The ad layout's root must be a LinearLayout for the cast below. The banner from
                // AdManager is attached once when the holder is created, and onBindViewHolder
                // leaves ad rows alone, so a recycled ad holder keeps the banner it was built
                // with.
                val adView = AdManager.getFolderBannerAd(context.activity as MainActivity)
                (rowView as LinearLayout).addView(adView)
                holder = AdViewHolder(rowView)
            }
            video -> if (viewType == DataSetForFolderVideo.TYPE_DATA) {
                val rowView = View.inflate(parent.context, R.layout.recycler_video_view, null)
                val lp = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                rowView.layoutParams = lp
                holder = VideoViewHolder(rowView)
            } else {
                val rowView = View.inflate(parent.context, R.layout.recycler_ad_view, null)
                val lp = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                rowView.layoutParams = lp
                val adView = AdManager.getFolderBannerAd(context.activity as MainActivity)
                (rowView as LinearLayout).addView(adView)
                holder = AdViewHolder(rowView)
            }
            else -> if (viewType == DataSetForFolderVideo.TYPE_DATA) {
                val rowView = View.inflate(parent.context, R.layout.recycler_video_view, null)
                val lp = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                rowView.layoutParams = lp
                holder = VideoViewHolder(rowView)
            } else {
                val rowView = View.inflate(parent.context, R.layout.recycler_ad_view, null)
                val lp = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                rowView.layoutParams = lp
                val adView = AdManager.getFolderBannerAd(context.activity as MainActivity)
                (rowView as LinearLayout).addView(adView)
                holder = AdViewHolder(rowView)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        // Reads folders for mode 0 and videos for every other mode, so the matching setter must
        // have run first; reading an unset lateinit list throws.
        return if (type == folder) folders!!.size else videos!!.size
    }

    override fun getItemViewType(position: Int): Int {
        // Returns the row's stored TYPE_AD or TYPE_DATA marker, which onCreateViewHolder then
        // receives as viewType.
        return if (type == folder) folders!![position].type else videos!![position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (type == folder && folders!![position].type == DataSetForFolder.TYPE_DATA) {
            holder as FolderViewHolder
            // Shows how many videos the folder holds, as plain digits.
            holder.count.text = "" + folders!![position].data!!.videos.size
            holder.name.text = folders!![position].data!!.name
        } else if (type == video && videos!![position].type == DataSetForFolderVideo.TYPE_DATA) {
            holder as VideoViewHolder
            holder.name.text = videos!![position].data!!.name
            // Minutes, then the seconds left over. For example, 125000 ms gives "2 min 5 sec".
            var videoLength = "" + TimeUnit.MILLISECONDS.toMinutes(videos!![position].data!!.duration!!) + " min "
            videoLength += "" + (TimeUnit.MILLISECONDS.toSeconds(videos!![position].data!!.duration!!) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videos!![position].data!!.duration!!))) + " sec"
            holder.duration.text = videoLength
            // A missing or empty thumbnail path falls back to the bundled default icon. Otherwise
            // the stored string is parsed as a URI and loaded directly into the ImageView.
            if (videos!![position].data!!.thumbnail == null || videos!![position].data!!.thumbnail == "") {
                holder.image.setImageResource(R.drawable.ic_default_music)
            } else {
                val thumbnailMusicUri = Uri.parse(videos!![position].data!!.thumbnail)
                holder.image.setImageURI(thumbnailMusicUri)
            }
            // Size is stored in bytes and divided by 1024 twice, so 5242880 bytes shows as 5.00
            // MB. String.format uses the default locale, so the decimal mark may be a comma.
            holder.size.text = String.format("%.2f", videos!![position].data!!.size!! / 1024.0 / 1024.0) + " MB"
        }
    }

    /**
     * Backing lists set only by setFolders and setFolderVideos. Which one is read depends on type,
     * and deleteFile removes entries from videos.
     */
    lateinit var folders: ArrayList<DataSetForFolder>
    lateinit var videos: ArrayList<DataSetForFolderVideo>

    fun shareVideo(video: Video) {
        // Handler() is bound to the calling thread's looper, so the share intent is built and
        // launched on a later pass of that loop rather than inside the menu callback.
        Handler().post {
            // Helper turns the file path into a content URI string before it goes into
            // EXTRA_STREAM, so the receiving app gets a URI rather than a raw path.
            val videoContentUri = Helper.getVideoContentUriFromFilePath(mainActivity, video.data)
            val share = Intent(Intent.ACTION_SEND)
            share.putExtra(Intent.EXTRA_SUBJECT, "Title")
            share.type = "video/*"
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(videoContentUri))
            try {
                context.startActivity(Intent.createChooser(share, "Upload video via:"))
            } catch (e: android.content.ActivityNotFoundException) {
                Toast.makeText(mainActivity, "Couldn't find sharing intent for Video Files", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun renameVideo(video: Video, position: Int) {
        // Without write permission the request is sent with code 1 and the method returns without
        // a dialog, so the user must choose Rename again once permission is granted.
        val permissionCheck: Int = ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ActivityCompat.requestPermissions(mainActivity, PERMISSIONS_STORAGE, 1)
            return
        }
        val alert = AlertDialog.Builder(mainActivity)
        alert.setTitle("Enter New Name")
        val nameEditText = EditText(mainActivity)
        nameEditText.isSingleLine = true
        nameEditText.hint = "Type Here..."
        val fullName = video.name
        // The edit box is prefilled with the name minus its last extension, or the whole name if it
        // has none. The extension is added back in renameFile.
        val name = fullName!!.substringBeforeLast(".")
        nameEditText.setText(name)
        val lay = LinearLayout(mainActivity)
        lay.orientation = LinearLayout.VERTICAL
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(Helper.dpToPx(20), Helper.dpToPx(5), Helper.dpToPx(15), Helper.dpToPx(5))
        nameEditText.layoutParams = params
        nameEditText.gravity = Gravity.TOP or Gravity.START
        nameEditText.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        nameEditText.setLines(1)
        nameEditText.maxLines = 1
        lay.addView(nameEditText, params)
        alert.setView(lay)
        // SAVE hands the raw typed text and the row position to renameFile. CANCEL has no listener
        // and only closes the dialog.
        alert.setPositiveButton("SAVE") { _, _ -> renameFile(video, nameEditText.text.toString(), position) }
        alert.setNegativeButton("CANCEL", null)
        val alertDialog = alert.create()
        val textView = TextView(mainActivity)
        textView.text = "Enter New Name"
        textView.textSize = 18F
        textView.setTextColor(Color.BLACK)
        textView.setPadding(Helper.dpToPx(16), Helper.dpToPx(8), Helper.dpToPx(16), Helper.dpToPx(8))
        // The custom TextView takes the title slot in place of the text given to setTitle on the
        // builder.
        alertDialog.setCustomTitle(textView)
        alertDialog.show()

        // Buttons are recoloured only after show(), because AlertDialog creates its buttons on
        // show and getButton returns null before that.
        val outValue = TypedValue()
        mainActivity.theme.resolveAttribute(R.attr.colorSelectTheme, outValue, true)

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(outValue.data)
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(outValue.data)
    }

    private fun renameFile(video: Video, newName: String, position: Int) {
        val videoFile = File(video.data)
        val parentFolder = videoFile.parentFile
        val oldName = videoFile.name
        // The extension comes from the current file, not from the typed text. For example, typing
        // holiday for /movies/clip.mp4 gives /movies/holiday.mp4.
        val fileExtension = getFileExtension(videoFile)!!
        val oldFile = File(parentFolder, oldName)
        val newFile = File(parentFolder, if (fileExtension.isEmpty()) newName else "$newName.$fileExtension")
        // Three checks run in order: the source file must still exist, the target name must be
        // free, and renameTo must report success. Each failure shows a toast and leaves the Video
        // untouched.
        if (!oldFile.exists()) {
            Toast.makeText(mainActivity, "Couldn't rename the file", Toast.LENGTH_SHORT).show()
        } else if (newFile.exists()) {
            Toast.makeText(mainActivity, "This Name Already Exists", Toast.LENGTH_SHORT).show()
        } else {
            val success = oldFile.renameTo(newFile)
            if (!success) {
                Toast.makeText(mainActivity, "Couldn't rename file!", Toast.LENGTH_SHORT).show()
            } else {
                // The in-memory Video gets the new name and path before the database write, and
                // the row is redrawn only when MediaHelper.update returns true.
                video.name = newFile.name
                video.data = newFile.path
                val daoSession = (mainActivity.application as App).daoSession
                // A new MediaHelper is built here from the application's daoSession instead of
                // using the mediaHelper given to the constructor.
                val mediaHelper = MediaHelper(daoSession)
                if (mediaHelper.update(video)) {
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Returns the text after the last dot, so "clip.mp4" gives "mp4". A name with no dot gives an
     * empty string.
     */
    private fun getFileExtension(file: File): String {
        var extension = ""
        try {
            val fileName = file.name
            val i = fileName.lastIndexOf(".")
            // A leading dot counts too, so .nomedia yields nomedia, and a.tar.gz yields only gz.
            extension = if (i < 0) "" else fileName.substring(i + 1)
        } catch (e: Exception) {
            extension = ""
        }
        return extension
    }

    fun deleteFile(video: Video, position: Int) {
        // Same permission gate as renameVideo: missing write permission sends a request with code
        // 1 and shows no dialog.
        val permissionCheck: Int = ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ActivityCompat.requestPermissions(mainActivity, PERMISSIONS_STORAGE, 1)
            return
        }
        val alertDialog = AlertDialog.Builder(mainActivity)
        alertDialog.setMessage("Are you sure you want to delete \"" + video.name + "\" from your device?")
        // Here the positive button, labelled Cancel, only closes the dialog, and the negative
        // button, labelled Delete, performs the deletion.
        alertDialog.setPositiveButton("Cancel", null)
        alertDialog.setNegativeButton("Delete") { _, _ ->
            try {
                // The file is removed first. The database record is deleted only if that succeeds,
                // and the row leaves the list only when both succeed.
                val wasDeleted = File(video.data).delete()
                if (wasDeleted) {
                    val daoSession = (mainActivity.application as App).daoSession
                    val mediaHelper = MediaHelper(daoSession)
                    val deleted = mediaHelper.delete(video)
                    if (deleted) {
                        // position is the adapterPosition captured when the menu item was chosen.
                        // The removal is announced and the entry at that index is dropped from
                        // videos, so later rows shift up by one.
                        notifyItemRemoved(position)
                        videos.removeAt(position)
                    }
                } else Toast.makeText(mainActivity, "Something went wrong while deleting this file", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(mainActivity, "Something went wrong while deleting this file", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }

        }
        val alert = alertDialog.create()
        alert.show()
        val outValue = TypedValue()
        mainActivity.theme.resolveAttribute(R.attr.colorSelectTheme, outValue, true)

        // Both buttons get the theme's colorSelectTheme colour, resolved the same way as in
        // renameVideo.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(outValue.data)
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(outValue.data)
    }


    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)
        var count: TextView = itemView.findViewById(R.id.videosCount)

        init {
            // The listener is set once per holder and reads adapterPosition at click time, so a
            // recycled holder opens whichever folder it currently shows.
            itemView.setOnClickListener { context.showVideos(folders!![adapterPosition].data!!) }
        }
    }

    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var image: ImageView = itemView.findViewById(R.id.imag)
        var name: TextView = itemView.findViewById(R.id.name)
        var duration: TextView = itemView.findViewById(R.id.duration)
        var size: TextView = itemView.findViewById(R.id.size)
        var options: ImageView = itemView.findViewById(R.id.options)

        init {
            // One listener serves both the options icon and the whole row, and onClick tells them
            // apart by view identity.
            options.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            if (view === options) {
                val popupMenu = PopupMenu(mainActivity, options)
                popupMenu.inflate(R.menu.file_menu)
                // Every branch returns true and so marks the click as handled, including ids not
                // listed here.
                popupMenu.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.menuShare -> {
                            shareVideo(videos[adapterPosition].data!!)
                            return@setOnMenuItemClickListener true
                        }
                        R.id.menuDelete -> {
                            deleteFile(videos[adapterPosition].data!!, adapterPosition)
                            return@setOnMenuItemClickListener true
                        }
                        R.id.menuRename -> {
                            renameVideo(videos[adapterPosition].data!!, adapterPosition)
                            return@setOnMenuItemClickListener true
                        }
                        else -> return@setOnMenuItemClickListener true
                    }
                }
                popupMenu.show()
            } else {
                // If BackgroundPlayer reports it is running, its service is stopped before the
                // player activity is launched.
                if (BackgroundPlayer.isRunning) {
                    mainActivity.stopService(Intent(mainActivity, BackgroundPlayer::class.java))
                }
                // PlayerActivity receives the video's database id under id and a true video flag.
                // With FLAG_ACTIVITY_CLEAR_TOP, if a PlayerActivity is already in the task, the
                // activities above it are closed instead of a second one being stacked.
                context.startActivity(Intent(context.activity as MainActivity, PlayerActivity::class.java).putExtra("id", videos[adapterPosition].data!!.id!!).putExtra("video", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
        }
    }

    /**
     * Holds an ad row only. It has no fields because onBindViewHolder never touches ad rows.
     */
    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
