/*
 * Opens the app's greenDAO database and returns a session. Each call builds a new helper, opens a
 * writable connection, migrates the video table and creates a fresh session.
 */
package com.ab.videoplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ab.videoplayer.database.entities.DaoMaster;
import com.ab.videoplayer.database.entities.DaoSession;
import com.ab.videoplayer.database.entities.VideoDao;

public class SQLiteInit {

    public DaoSession getDb(Context context) {

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "videoplayer-db");
        SQLiteDatabase db = helper.getWritableDatabase();
        // Migration runs on the raw connection before DaoMaster wraps it, so the session starts on
        // the migrated video table.
        MigrationHelper.migrate(db, VideoDao.class);
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }
}
