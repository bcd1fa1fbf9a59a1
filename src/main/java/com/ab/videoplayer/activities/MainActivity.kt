/*
 * Hosts the main screen: a ViewPager of three fragments (folders, audio, video) linked to a
 * TabLayout, plus floating buttons to return to the current player and to rate the app.
 * Preferences drive much of it: the stored theme style is applied before the layout is inflated,
 * and sort choices from the menu are written to Prefs before the audio and video fragments are
 * told to update. onStart runs a permission chain in which storage comes first and phone state is
 * asked only once storage is granted; VideoFinderService starts as soon as storage access exists.
 * Local DATA_UPDATED and THUMBNAIL_UPDATED broadcasts refresh the fragments, a system broadcast
 * finishes the task, and an interstitial ad shows after a brief overlay if the activity is still
 * in the foreground.
 */
package com.ab.videoplayer.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu

import com.ab.videoplayer.R
import com.ab.videoplayer.ad.AdManager
import com.ab.videoplayer.adapters.FragmentsAdapter
import com.ab.videoplayer.application.App
import com.ab.videoplayer.background.BackgroundPlayer
import com.ab.videoplayer.background.PlayerService
import com.ab.videoplayer.background.VideoFinderService
import com.ab.videoplayer.database.helper.MediaHelper
import com.ab.videoplayer.fragments.AudioFragment
import com.ab.videoplayer.fragments.FoldersFragment
import com.ab.videoplayer.fragments.VideoFragment
import com.ab.videoplayer.utils.Helper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.pixplicity.easyprefs.library.Prefs

import rateusdialoghelper.RateDialogHelper

class MainActivity : AppCompatActivity() {
    /**
     * Set true in onPause and false in onStart. The ad listener checks it both when the ad loads
     * and again after the delay, so the interstitial is not shown while the activity is paused.
     */
    var isPaused = false
    /**
     * Read by onBackPressed: while true, back closes the folder fragment's video list instead of
     * leaving the screen.
     */
    var isVideosOpen = false
    private lateinit var receiverData: BroadcastReceiver
    /**
     * Request codes route each permission answer to its branch in onRequestPermissionsResult.
     */
    private val PERMISSIONS_REQUEST_READ_STORAGE = 99
    private val PERMISSIONS_REQUEST_PHONE_STATE = 100
    private lateinit var interstitialAd: InterstitialAd

    /**
     * Index order is relied on everywhere: 0 must be FoldersFragment, 1 AudioFragment, 2
     * VideoFragment, because openSearch, onBackPressed, the data receiver and sortByMenu cast by
     * position. Reordering would throw ClassCastException. A fresh set is built for each activity
     * instance.
     */
    var fragments: Array<Fragment> = arrayOf(FoldersFragment(), AudioFragment(),
            VideoFragment())

    /**
     * finishAffinity closes this activity and every activity beneath it in the task that shares
     * its affinity, so one broadcast exits the whole UI stack.
     */
    var stopAllReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            ActivityCompat.finishAffinity(this@MainActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so that inflated views
        // use it. -1 means no theme has been stored yet, and the default style is used.
        val theme = Prefs.getInt("theme", -1)
        if (theme == -1) {
            setTheme(R.style.AppTheme_No_DarkLightGreen)
        } else
            setTheme(theme)


        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<ViewPager>(R.id.viewPager).adapter = FragmentsAdapter(supportFragmentManager, this, fragments)

        // With only three pages, a limit of 3 keeps every page retained while swiping, so all
        // three fragments stay alive for the updateViews calls made from this activity.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3

        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        // The !! assumes setupWithViewPager produced three tabs from the adapter's pages. An
        // adapter with fewer pages would throw here.
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.setIcon(R.drawable.ic_folder_white)
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.setIcon(R.drawable.ic_folder_audio)
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.setIcon(R.drawable.ic_folder_video)



        findViewById<FloatingActionButton>(R.id.currentPlay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A running BackgroundPlayer is stopped before a foreground player is opened.
                // PlayerService.isOutSide decides which activity opens: CLEAR_TOP for the outside
                // player, and REORDER_TO_FRONT to bring an existing PlayerActivity forward rather
                // than stack a new one.
                if (BackgroundPlayer.isRunning)
                    stopService(Intent(this@MainActivity, BackgroundPlayer::class.java))
                if (PlayerService.isOutSide) {
                    val i = Intent(this@MainActivity, OutSidePlayerActivity::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(i)
                } else
                    startActivity(Intent(this@MainActivity, PlayerActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        })

        registerBroadCast()

        // Only onAdLoaded is overridden. If the overlay lookup or anything else in it throws, the
        // catch below drops the error and the ad is simply not shown.
        interstitialAd = AdManager.getInterstitialAd(this)
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                try {
                    if (!isPaused) {
                        // Show the "showing ad" overlay briefly before the interstitial appears
                        findViewById<LinearLayout>(R.id.showingAd).visibility = View.VISIBLE
                        // The overlay stays up for 1500 ms, then it is hidden and the interstitial
                        // is shown, unless the activity has paused in the meantime.
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                findViewById<LinearLayout>(R.id.showingAd).visibility = View.GONE
                                if (!isPaused) interstitialAd.show()
                            }
                        }, 1500)

                    }
                } catch (e: Exception) {

                }
            }
        }


        findViewById<FloatingActionButton>(R.id.rateUsButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                rateUsStars()
            }
        })
    }


    /**
     * The View parameter lets this serve as a layout onClick handler. toggleSearch is sent to the
     * fragment of the visible page, and a page index outside 0..2 does nothing.
     */
    fun openSearch(view: View) {
        when (findViewById<ViewPager>(R.id.viewPager).currentItem) {
            0 -> (fragments[0] as FoldersFragment).toggleSearch()
            1 -> (fragments[1] as AudioFragment).toggleSearch()
            2 -> (fragments[2] as VideoFragment).toggleSearch()
        }
    }


    override fun onStart() {
        super.onStart()
        // Cleared on every start, so an ad that loads after the user returns can be shown.
        isPaused = false

        // When storage access is missing, both rationale branches make the same request, and the
        // answer arrives in onRequestPermissionsResult. The phone state permission is not asked
        // here in that case, so only one system dialog is pending at a time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_READ_STORAGE)
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_READ_STORAGE)
            }
        } else {
            // With storage already granted, the scan service is started on every start, and phone
            // state is requested next if it is still missing.
            startService(Intent(this, VideoFinderService::class.java))
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.READ_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE),
                            PERMISSIONS_REQUEST_PHONE_STATE)
                } else {
                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.READ_PHONE_STATE),
                            PERMISSIONS_REQUEST_PHONE_STATE)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("com.ab.hdvideoplayer.close.all")
        // This uses the context-wide registerReceiver rather than LocalBroadcastManager, so the
        // close action is received through the system broadcast channel.
        registerReceiver(stopAllReceiver, filter)

        // The play button shows only when a PlayerService.player exists and reports isPlaying. A
        // null player or a paused one hides it.
        if (PlayerService.player != null) {
            if (PlayerService.player!!.isPlaying())
                findViewById<FloatingActionButton>(R.id.currentPlay).show()
            else
                findViewById<FloatingActionButton>(R.id.currentPlay).hide()
        } else
            findViewById<FloatingActionButton>(R.id.currentPlay).hide()
    }

    override fun onPause() {
        isPaused = true
        super.onPause()
    }

    /**
     * An empty grantResults counts as denied. For example, if the user denies storage,
     * grantResults[0] is PERMISSION_DENIED, so the error dialog appears, no scan service starts
     * and phone state is never requested.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_READ_STORAGE) {
            // A storage grant continues the same chain as onStart: start the scan, then ask for
            // phone state if it is not yet held.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startService(Intent(this, VideoFinderService::class.java))

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.READ_PHONE_STATE)) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE),
                                PERMISSIONS_REQUEST_PHONE_STATE)
                    } else {
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.READ_PHONE_STATE),
                                PERMISSIONS_REQUEST_PHONE_STATE)
                    }
                }
            } else {
                AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("Permission Error")
                        .setMessage("Read Storage Permission is needed to display videos.\n Goto Settings->Apps->" + resources.getString(R.string.app_name) + "->Permissions")
                        .setPositiveButton("OK", null)
                        .show()
            }
        } else if (requestCode == PERMISSIONS_REQUEST_PHONE_STATE) {
            // A phone state grant needs no further action, and only a denial produces a dialog.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("Permission Error")
                        .setMessage("Read Phone State Permission is needed to pause playback during calls.\n Goto Settings->Apps->" + resources.getString(R.string.app_name) + "->Permissions")
                        .setPositiveButton("OK", null)
                        .show()
            }
        }
    }

    /**
     * Back is handled in priority order: first close an open video list, then show the rate prompt
     * until Prefs holds App.rate as true, and only then leave. For example, pressing back with the
     * flag unset opens the dialog. Choosing Rate sets the flag so later presses exit, while Cancel
     * leaves it unset and the prompt returns on the next press.
     */
    override fun onBackPressed() {
        if (isVideosOpen)
            (fragments[0] as FoldersFragment).closeVideos()
        else if (!Prefs.getBoolean(App.rate, false))
            rateUs()
        else
            super.onBackPressed()
    }

    /**
     * DATA_UPDATED refreshes all three fragments, while THUMBNAIL_UPDATED refreshes only the
     * folder and video fragments. Because one try block wraps the calls, an exception in an
     * earlier fragment skips the later ones.
     */
    private fun registerBroadCast() {
        receiverData = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    if (intent.action == "DATA_UPDATED") {
                        (fragments[0] as FoldersFragment).updateViews()
                        (fragments[1] as AudioFragment).updateViews()
                        (fragments[2] as VideoFragment).updateViews()
                    } else if (intent.action == "THUMBNAIL_UPDATED") {
                        (fragments[0] as FoldersFragment).updateViews()
                        (fragments[2] as VideoFragment).updateViews()
                    }
                } catch (e: Exception) {

                }
            }
        }
        val filter = IntentFilter()
        filter.addAction("DATA_UPDATED")
        filter.addAction("THUMBNAIL_UPDATED")
        // Registered once in onCreate and released in onDestroy through the same
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverData, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the system receiver that onResume registered, along with the local data
        // receiver.
        unregisterReceiver(stopAllReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverData)
    }

    /**
     * The Exit button calls super.onBackPressed directly, bypassing this class's override so the
     * user can leave without rating. Only the Rate button stores the App.rate flag.
     */
    private fun rateUs() {
        val builder = AlertDialog.Builder(this, R.style.AlertDialog_AppCompat_MyDialog)
        builder.setTitle("Rate Us")
        builder.setMessage("Please rate us at PlayStore")
        builder.setPositiveButton("Rate", object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                rateUsStars()
                Prefs.putBoolean(App.rate, true)
            }

        })
        builder.setNegativeButton("Cancel", null)
        builder.setNeutralButton("Exit", object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                super@MainActivity.onBackPressed()
            }
        })
        var alertDialog = builder.create()
        // The dialog is sized to 80% of the screen width, so a 1080 px screen gives 864 px.
        // create() must run first so the dialog's window exists before setLayout is called.
        val width = Helper.getScreenWidth() * 0.8f
        alertDialog.window.setLayout(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        alertDialog.show()

    }


    /**
     * Both colors are read from the current theme so the rating dialog matches the chosen style.
     * With resolveRefs set to true, the data field holds the final color value. The dialog opens
     * with five stars preselected.
     */
    private fun rateUsStars() {
        val primaryDarkValue = TypedValue()
        val accentValue = TypedValue()
        theme.resolveAttribute(R.attr.colorPrimaryDark, primaryDarkValue, true)
        theme.resolveAttribute(R.attr.colorAccent, accentValue, true)
        val primaryDarkColor = primaryDarkValue.data
        val accentColor = accentValue.data
        RateDialogHelper.Builder()
                .setRatingColorActive(accentColor)
                .setRatingColorInactive(primaryDarkColor)
                .setTitleAppNameColor(accentColor)
                .setCancelColor(primaryDarkColor)
                .setAppName(resources.getString(R.string.app_name))
                .setDefaultStars(5)
                .setRateColor(accentColor)
                .setFeedbackEmail("feedback@player.example")
                .build().showRateDialogImmidiatly(this)
    }

    /**
     * The popup is anchored to the tapped view, and the sort submenu reuses that same view as its
     * anchor. Returning true marks every item click as handled.
     */
    fun openMenu(view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.inflate(R.menu.main_menu)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.menuRateUs -> {
                        rateUsStars()
                    }
                    R.id.menuTheme -> {
                        themeMenu()
                    }
                    R.id.menuSortBy -> {
                        sortByMenu(view)
                    }
                }
                return true
            }
        })
        popupMenu.show()
    }

    /**
     * Each of the eight swatches maps to one theme style. The dialog is never dismissed
     * explicitly, because updateTheme finishes this activity. If a swatch view is missing from the
     * layout, the resulting exception is caught and no dialog appears.
     */
    private fun themeMenu() {
        try {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setMessage("Select Theme")
            alertDialog.setPositiveButton("Cancel", null)
            val view = View.inflate(this, R.layout.themes_layout, null)
            alertDialog.setView(view)
            val dialog = alertDialog.create()
            val theme1 = view.findViewById<View>(R.id.theme1)
            val theme2 = view.findViewById<View>(R.id.theme2)
            val theme3 = view.findViewById<View>(R.id.theme3)
            val theme4 = view.findViewById<View>(R.id.theme4)
            val theme5 = view.findViewById<View>(R.id.theme5)
            val theme6 = view.findViewById<View>(R.id.theme6)
            val theme7 = view.findViewById<View>(R.id.theme7)
            val theme8 = view.findViewById<View>(R.id.theme8)
            theme1.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    updateTheme(R.style.AppTheme_No)
                }
            })

            theme2.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    updateTheme(R.style.AppTheme_No_Orange)
                }
            })

            theme3.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    updateTheme(R.style.AppTheme_No_Yellow)
                }
            })

            theme4.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    updateTheme(R.style.AppTheme_No_Green)
                }
            })

            theme5.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    updateTheme(R.style.AppTheme_No_Dark)
                }
            })

            theme6.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    updateTheme(R.style.AppTheme_No_DarkGreen)
                }
            })

            theme7.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    updateTheme(R.style.AppTheme_No_DarkPurple)
                }
            })

            theme8.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    updateTheme(R.style.AppTheme_No_DarkLightGreen)
                }
            })

            dialog.show()
        } catch (e: Exception) {

        }

    }

    /**
     * The stored value is what onCreate reads on the next launch. Writing it before restarting is
     * what makes the new theme take effect.
     */
    private fun updateTheme(theme: Int) {
        Prefs.putInt("theme", theme)
        application.setTheme(theme)
        recreate()
    }

    /**
     * Instead of the framework's in-place recreation, this finishes the activity and starts a new
     * instance with the same intent. The new instance runs onCreate, applies the stored theme and
     * builds a new fragments array.
     */
    override fun recreate() {

        finish()
        startActivity(intent)
    }

    /**
     * Each item writes a "type" from MediaHelper and an "order" flag that is true for the
     * ascending items. For example, nameDes stores TYPE_NAME with false. The audio and video
     * fragments are refreshed afterwards, but the folder fragment is not. An unmatched item still
     * triggers the refresh without changing Prefs.
     */
    private fun sortByMenu(view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.inflate(R.menu.sort_by_menu)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.sizeAsc -> {
                        Prefs.putInt("type", MediaHelper.TYPE_SIZE)
                        Prefs.putBoolean("order", true)
                    }
                    R.id.sizeDes -> {
                        Prefs.putInt("type", MediaHelper.TYPE_SIZE)
                        Prefs.putBoolean("order", false)
                    }
                    R.id.durationAsc -> {
                        Prefs.putInt("type", MediaHelper.TYPE_DURATION)
                        Prefs.putBoolean("order", true)
                    }
                    R.id.durationDes -> {
                        Prefs.putInt("type", MediaHelper.TYPE_DURATION)
                        Prefs.putBoolean("order", false)
                    }
                    R.id.nameAsc -> {
                        Prefs.putInt("type", MediaHelper.TYPE_NAME)
                        Prefs.putBoolean("order", true)
                    }
                    R.id.nameDes -> {
                        Prefs.putInt("type", MediaHelper.TYPE_NAME)
                        Prefs.putBoolean("order", false)
                    }
                }
                (fragments[1] as AudioFragment).updateViews()
                (fragments[2] as VideoFragment).updateViews()
                return true
            }
        })
        popupMenu.show()

    }
}
