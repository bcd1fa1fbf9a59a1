/*
 * Shows audio records as a RecyclerView list, optionally with a banner row at every 16th position.
 * Each entry's type decides both the holder that onCreateViewHolder builds and whether
 * onBindViewHolder fills in a name, so audios must be filled by setAudios or setAudiosNoAds before
 * the list is laid out. Tapping a row opens PlayerActivity, while the options menu leads to
 * delete, share or rename. Delete and rename change the file on disk first, then the database
 * record, then the adapter's row. Both first check storage permission and, when it is missing,
 * only request it and return.
 */
package com.ab.videoplayer.adapters

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.support.annotation.ColorInt
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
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
import com.ab.videoplayer.utils.Helper.Companion.dpToPx
import java.io.File

class AudioAdapter(val context: Context,val mediaHelper: MediaHelper): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * lateinit: reading it before setAudios or setAudiosNoAds has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var audios: ArrayList<DataSetForAudioVideo>

    // one ad slot at every 16th position
    fun setAudios(videosList: List<Video>){
        val ds= ArrayList<DataSetForAudioVideo>()
        var j=0
        // Ads after the first, one per 15 rows: 15 videos give 0, 16 give 1, 31 give 2.
        val adCount=(videosList.size-1)/15
        // The range is inclusive, giving size+adCount+1 rows: adCount+1 ads and every video. With
        // 16 videos, adCount is 1 and i runs 0..17, so ads sit at 0 and 16 and videos fill 1–15
        // and 17. An empty list gives adCount 0, because integer division truncates -1/15 toward
        // zero, and yields a single ad row.
        for (i in 0..videosList.size+adCount){

            if (i%16==0){
                // TYPE_AD marks an ad row with no data; only TYPE_DATA rows carry a Video.
                ds.add(DataSetForAudioVideo(DataSetForAudioVideo.TYPE_AD,null))
            }else{
                // j counts only data rows, so it walks videosList in order however many ads came
                // before.
                ds.add(DataSetForAudioVideo(DataSetForAudioVideo.TYPE_DATA,videosList[j]))
                j++
            }

        }

        // Replaces the list without notifying observers, so the caller must refresh the view.
        audios=ds
    }

    /**
     * Builds the list with every row of TYPE_DATA, so positions map one-to-one onto videosList.
     */
    fun setAudiosNoAds(videosList: List<Video>){
        val ds= ArrayList<DataSetForAudioVideo>()

            for (i in 0 until videosList.size){
                ds.add(DataSetForAudioVideo(DataSetForAudioVideo.TYPE_DATA,videosList[i]))
            }
        audios=ds
    }
    /**
     * Any viewType other than TYPE_DATA is treated as an ad row. The ad layout is cast to
     * LinearLayout and a fresh banner is added each time a holder is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        if (viewType==DataSetForAudioVideo.TYPE_DATA) {
            view= View.inflate(parent.context, R.layout.recycler_audio_view, null)
            // Inflating with a null parent drops the root's XML layout params, so full width and
            // wrap height are set here.
            view.layoutParams =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            return ViewHolder(view)
        }else{
            view= View.inflate(parent.context, R.layout.recycler_ad_view, null)
            view.layoutParams =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Each ad holder gets its own new banner, which stays hidden until an ad loads into
            // it.
            val bannerAd=AdManager.getBannerAd(context)
            (view as LinearLayout).addView(bannerAd)
            return AdViewHolder(view)

        }


    }




    override fun getItemCount(): Int {
        return audios.size
    }

    /**
     * The type stored in each entry is returned directly, so it must match the TYPE_DATA/TYPE_AD
     * split in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return audios[position].type
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Ad rows need no binding; data rows always carry a Video from setAudios or
        // setAudiosNoAds, which is what makes data!! hold.
        if (audios[position].type==DataSetForAudioVideo.TYPE_DATA) {
            holder as ViewHolder
            holder.name.text = audios[position].data!!.name

        }

    }

     /**
      * One listener serves both the options icon and the whole row; onClick tells them apart by
      * comparing the clicked view with options.
      */
     inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        var name: TextView = itemView.findViewById(R.id.name)
        var options: ImageView = itemView.findViewById(R.id.options)

        init {
            options.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {

            if (view == options) {
                val popupMenu = PopupMenu(context, options)
                popupMenu.inflate(R.menu.file_menu)
                popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                        when (menuItem.itemId) {
                            R.id.menuDelete -> {
                                // adapterPosition is read when the menu item is chosen, so it
                                // gives the row's current position, and that position is what
                                // deleteFile and renameVideo later use to update the row.
                                val video = audios[adapterPosition].data!!
                                deleteFile(video, adapterPosition)
                            }

                            R.id.menuShare -> {
                                val video = audios[adapterPosition].data!!
                                shareVideo(video)
                            }

                            R.id.menuRename -> {
                                renameVideo(audios[adapterPosition].data!!, adapterPosition)
                            }
                        }

                        return true
                    }
                })
                popupMenu.show()
            } else {
                // PlayerActivity gets only the record's id and audio=true, after any running
                // BackgroundPlayer service is stopped.
                if (BackgroundPlayer.isRunning){
                    context.stopService(Intent(context, BackgroundPlayer::class.java))
                }
                    val intent=Intent(context, PlayerActivity::class.java)
                    val data=audios[adapterPosition].data!!
                    intent.putExtra("id",data.id!!)
                    intent.putExtra("audio",true)
                    // CLEAR_TOP: if a PlayerActivity is already in the task, the activities above
                    // it are closed instead of another copy being stacked on top.
                    intent.flags=Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(intent)

            }
        }
    }

    /**
     * Holds the ad layout built in onCreateViewHolder; nothing is bound to it.
     */
    inner class AdViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

    }


    //share an audio file
    private fun shareVideo(video: Video) {
        // Runs on the looper of the thread that calls this, after the current menu click has
        // finished.
        Handler().post {
            // The media store's content URI of this file, which receiving apps can open.
            val audioUri = context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Audio.Media._ID), MediaStore.Audio.Media.DATA + "=?", arrayOf(video.data), null)?.use {
                // The row whose DATA column equals the file path supplies the _ID appended to the
                // audio content URI; with no matching row or a null cursor, the ?: falls back to a
                // file Uri built from the path.
                if (it.moveToFirst()) ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) else null
            } ?: Uri.fromFile(File(video.data))
            val share = Intent(Intent.ACTION_SEND)
            share.type = "audio/*"
            share.putExtra(Intent.EXTRA_STREAM, audioUri)
            // If no app can take the chooser intent, a toast is shown instead of the exception
            // escaping.
            try {
                context.startActivity(
                    Intent.createChooser(
                        share,
                        "Share Sound File"
                    )
                )
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    "Couldn't find sharing intent for Audio Files",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    //rename a file
    internal fun renameVideo(video: Video, position: Int) {

        // Without write permission, both read and write are requested with request code 1 and
        // nothing is renamed, so the user has to choose Rename again after granting. context must
        // be a MainActivity here or the cast throws.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                context as MainActivity, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), 1
            )

            return
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Enter New Name")
        val nameEditText = EditText(context).apply {
            setSingleLine(true)
            hint = "Type Here..."


            // The last dot marks the extension, so "a.b.mp3" is shown as "a.b".
            val lastIndex = video.name.lastIndexOf(".")

            // A name with no "." is shown whole.
            val onlyName = if (lastIndex < 0) video.name else video.name.subSequence(0, lastIndex)

            setText(onlyName)
        }


        val container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL

        val linearLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        linearLayoutParams.setMargins(dpToPx(20), dpToPx(5), dpToPx(15), dpToPx(5))
        nameEditText.layoutParams = linearLayoutParams
        nameEditText.gravity = Gravity.TOP or Gravity.START
        nameEditText.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        nameEditText.setLines(1)
        nameEditText.maxLines = 1

        container.addView(nameEditText, linearLayoutParams)

        builder.setView(container)
        // The typed text goes on unchanged; renameFile appends the old extension to it.
        builder.setPositiveButton("SAVE") { _, _ ->
            renameFile(video, nameEditText.text.toString(), position)

        }

        builder.setNegativeButton("CANCEL", null)

        val dialog = builder.create()

        val textView=TextView(context)
            .apply {


            setPadding(dpToPx(16),dpToPx(8),dpToPx(16),dpToPx(8))
            textSize=18f
            setTextColor(Color.BLACK)
            text="Enter New Name"

        }
        // The custom title is what the dialog shows in place of the builder's title.
        dialog.setCustomTitle(textView)
        dialog.show()

        //color for buttons
        val typedValue = TypedValue()
        // Buttons exist only once the dialog is shown, so this coloring must stay after
        // dialog.show(); both buttons get the same colorSelectTheme color, which resolveAttribute
        // leaves in typedValue.data.
        val theme = context.theme
        theme.resolveAttribute(R.attr.colorSelectTheme, typedValue, true)

        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        @ColorInt val negativeColor = typedValue.data
        negativeButton.setTextColor(negativeColor)

        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        @ColorInt val positiveColor = typedValue.data
        positiveButton.setTextColor(positiveColor)
    }

    private fun renameFile(video: Video, newName: String, position: Int) {
        val queryPath = video.data

        val queryFile = File(queryPath)
        val parentFile = queryFile.parentFile
        val oldName = queryFile.name

        val fileExtension = getFileExtension(queryFile)

        val oldFile = File(parentFile, oldName)

        // The old extension is kept: renaming "song.mp3" to "track" gives "track.mp3", and typing
        // "track.mp3" gives "track.mp3.mp3". With no old extension the typed name is used as is.
        val newFile = File(parentFile, if (fileExtension.isEmpty()) newName else "$newName.$fileExtension")

        if (!oldFile.exists()) {
            Toast.makeText(context, "Couldn't rename the file", Toast.LENGTH_SHORT).show()
            return
        }

        // An existing target stops the rename, so no file is overwritten.
        if (newFile.exists()) {
            Toast.makeText(context, "This Name Already Exists", Toast.LENGTH_SHORT).show()
            return
        }
        // renameTo reports failure by returning false rather than throwing.
        val renamed = oldFile.renameTo(newFile)
        if (renamed) {
            // The record gets the new name and path before the database update, whether or not
            // that update succeeds.
            video.name=newFile.name
            video.data=newFile.path
            // Uses a MediaHelper built from the App's daoSession, not the one passed to the
            // constructor.
            val daoSession = (context.applicationContext as App).daoSession
            val mediaHelper = MediaHelper(daoSession)
            val result= mediaHelper.update(video)
            // The row is redrawn only if the database update succeeds; the file has already been
            // renamed either way.
            if (result){
                notifyItemChanged(position)
            }

            return
        } else {
            Toast.makeText(context, "Couldn't rename file!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Takes the text after the last dot: "archive.tar.gz" gives "gz", and ".hidden" gives
     * "hidden".
     */
    private fun getFileExtension(file: File): String {
        val name = file.name
        try {
            // With no ".", there is no extension.
            return name.substringAfterLast(".", "")
        } catch (e: Exception) {
            return ""
        }

    }

    //delete a file
    internal fun deleteFile(video: Video, position: Int) {

        // Same permission gate as renameVideo: a missing write permission only triggers the
        // request and returns.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                context as MainActivity, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), 1
            )

            return
        }
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Are you sure you want to delete \"${video.name}\" from your device?")
        // The positive button, labeled Cancel, just closes the dialog; deleting runs from the
        // negative button labeled Delete.
        builder.setPositiveButton("Cancel", null)
        builder.setNegativeButton("Delete") { _, _ ->
            try {
                val videoFile = File(video.data)
                // The steps are chained: the database record is removed only if the file was
                // deleted, and the row only if the record was.
                val result = videoFile.delete()
                if (result) {
                    val daoSession = (context.applicationContext as App).daoSession
                    val mediaHelper = MediaHelper(daoSession)
                    val resultDb = mediaHelper.delete(video)
                    if (resultDb) {
                        notifyItemRemoved(position)
                        audios.removeAt(position)
                    }
                } else {
                    Toast.makeText(
                        context,
                        "Something went wrong while deleting this file",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    "Something went wrong while deleting this file",
                    Toast.LENGTH_LONG
                ).show()
                e.printStackTrace()
            }
        }
        val dialog = builder.create()
        dialog.show()

        // Colors both buttons with colorSelectTheme after show(), as in renameVideo.
        val typedValue = TypedValue()
        val theme = context.theme
        theme.resolveAttribute(R.attr.colorSelectTheme, typedValue, true)

        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        @ColorInt val negativeColor = typedValue.data
        negativeButton.setTextColor(negativeColor)

        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        @ColorInt val positiveColor = typedValue.data
        positiveButton.setTextColor(positiveColor)

    }

}
