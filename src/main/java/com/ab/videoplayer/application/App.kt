package com.ab.videoplayer.application

import android.app.Application
import android.content.ContextWrapper
import com.ab.videoplayer.ad.AdManager
import com.ab.videoplayer.database.SQLiteInit
import com.ab.videoplayer.database.entities.DaoSession
import com.github.nisrulz.sensey.Sensey
import com.pixplicity.easyprefs.library.Prefs

/**
 * Sets up preferences, gesture detection and ads, and opens the one database session that
 * activities, fragments and adapters reach through (application as App).daoSession.
 */
class App : Application() {

    /**
     * Set once in onCreate; reading it before onCreate has run throws, since the property is
     * lateinit.
     */
    lateinit var daoSession: DaoSession
        private set

    override fun onCreate() {
        super.onCreate()

        // Prefs is backed by the default shared preferences, so every screen reads the same file.
        Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        Sensey.getInstance().init(this)

        AdManager.initialize(this)

        // Opened after the other setup, so every later screen finds a session ready.
        daoSession = SQLiteInit().getDb(this)
    }

    companion object {
        /**
         * Prefs key, true once the user has pressed Rate.
         */
        const val rate = "rate"
    }
}
