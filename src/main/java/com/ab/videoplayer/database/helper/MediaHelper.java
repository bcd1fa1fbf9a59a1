/*
 * Keeps a greenDAO table of media files, where each Video row stands for either an audio or a
 * video file. Rows are told apart by their Type column and matched by their Data path.
 * insertIfNotExists adds newly found files and prunes rows whose file has vanished, while update
 * and delete write single rows. The list methods filter by type and optionally sort by name, size
 * or duration. Each list query first clears the session cache, and each method turns a failure
 * into a false result or an empty list after logging or printing it.
 */
package com.ab.videoplayer.database.helper;

import android.util.Log;

import com.ab.videoplayer.database.entities.DaoSession;
import com.ab.videoplayer.database.entities.Video;
import com.ab.videoplayer.database.entities.VideoDao;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class MediaHelper {
    public static final int TYPE_NULL = -1;
    public static final int TYPE_NAME = 0;
    public static final int TYPE_DURATION = 1;
    public static final int TYPE_SIZE = 2;
    /**
     * AUDIO and VIDEO are the values the list queries match in the Type column. A row holding any
     * other type appears in no list returned here.
     */
    public static final int AUDIO = 0;
    public static final int VIDEO = 1;
    private static final String TAG = "MediaHelper";
    private final DaoSession daoSession;


    public MediaHelper(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public boolean insertIfNotExists(Video video) {
        boolean result = true;

        try {
            // Matches on the Data column, the file path, so two Video objects with the same path
            // count as the same entry.
            List<Video> response = daoSession.getVideoDao().queryBuilder().where(VideoDao.Properties.Data.eq(video.getData())).build().list();
            if (response.size() == 0) daoSession.getVideoDao().insert(video);
            else {
                // drop the stored entry when its file no longer exists
                if (!new File(response.get(0).getData()).exists()) {
                    // The passed video is not inserted in this branch. The stale row is dropped,
                    // and the new one is stored only by a later call, which then finds no match.
                    // When the stored file still exists, nothing changes and true is returned.
                    daoSession.getVideoDao().delete(response.get(0));
                }
            }
        } catch (Exception e) {
            // Also reached when video.getData() is null or the query throws. The caller sees
            // false, and the error message goes to the log.
            result = false;
            Log.e(TAG, "updateMedia: " + e.getMessage());
        }
        return result;
    }

    /**
     * greenDAO updates by primary key, so video must already have been loaded or inserted.
     * Failures return false and are logged.
     */
    public boolean update(Video video) {
        boolean result;

        try {
            daoSession.getVideoDao().update(video);
            result = true;
        } catch (Exception e) {
            result = false;
            Log.e(TAG, "updateMedia: " + e.getMessage());
        }
        return result;
    }


    public List<Video> getVideos() {
        daoSession.clear(); // it will make data upto date (actual data)
        // Collections.emptyList() is immutable, so callers that get it back after a failure cannot
        // add to it.
        List<Video> result = Collections.emptyList();
        try {
            // No order is requested, so rows come back in whatever order the database yields.
            result = daoSession.getVideoDao().queryBuilder().where(VideoDao.Properties.Type.eq(VIDEO)).list();
        } catch (Exception c) {
            c.printStackTrace();
        }
        return result;
    }

    public List<Video> getVideosOrderByName(boolean isAce) {
        daoSession.clear(); // it will make data upto date (actual data)
        List<Video> result = Collections.emptyList();
        try {

            QueryBuilder<Video> requestDaoQueryBuilder = daoSession.getVideoDao().queryBuilder().where(VideoDao.Properties.Type.eq(VIDEO));
            // isAce true sorts ascending, for example name "a.mp4" before "b.mp4". False reverses
            // the order. The same pattern is used by every sorted list method below.
            if (isAce) requestDaoQueryBuilder = requestDaoQueryBuilder.orderAsc(VideoDao.Properties.Name);
            else requestDaoQueryBuilder = requestDaoQueryBuilder.orderDesc(VideoDao.Properties.Name);
            result = requestDaoQueryBuilder.list();
        } catch (Exception c) {
            c.printStackTrace();
        }
        return result;
    }

    public List<Video> getVideosOrderBySize(boolean isAce) {
        daoSession.clear(); // it will make data upto date (actual data)
        List<Video> result = Collections.emptyList();
        try {

            QueryBuilder<Video> requestDaoQueryBuilder = daoSession.getVideoDao().queryBuilder().where(VideoDao.Properties.Type.eq(VIDEO));
            // Sorts on the stored Size column, so the order reflects values saved at insert or
            // update time, not the current file size.
            if (isAce) requestDaoQueryBuilder = requestDaoQueryBuilder.orderAsc(VideoDao.Properties.Size);
            else requestDaoQueryBuilder = requestDaoQueryBuilder.orderDesc(VideoDao.Properties.Size);
            result = requestDaoQueryBuilder.list();
        } catch (Exception c) {
            c.printStackTrace();
        }
        return result;
    }

    public List<Video> getVideosOrderByDuration(boolean isAce) {
        daoSession.clear(); // it will make data upto date (actual data)
        List<Video> result = Collections.emptyList();
        try {

            QueryBuilder<Video> requestDaoQueryBuilder = daoSession.getVideoDao().queryBuilder().where(VideoDao.Properties.Type.eq(VIDEO));
            // Sorts on the stored Duration column. Rows with equal durations come back in an order
            // the query does not fix.
            if (isAce) requestDaoQueryBuilder = requestDaoQueryBuilder.orderAsc(VideoDao.Properties.Duration);
            else requestDaoQueryBuilder = requestDaoQueryBuilder.orderDesc(VideoDao.Properties.Duration);
            result = requestDaoQueryBuilder.list();
        } catch (Exception c) {
            c.printStackTrace();
        }
        return result;
    }

    public List<Video> getAudios() {
        daoSession.clear(); // it will make data upto date (actual data)
        List<Video> result = Collections.emptyList();
        try {
            // Same query as getVideos, but for AUDIO rows.
            result = daoSession.getVideoDao().queryBuilder().where(VideoDao.Properties.Type.eq(AUDIO)).list();
        } catch (Exception c) {
            c.printStackTrace();
        }
        return result;
    }

    public List<Video> getAudiosOrderByName(boolean isAce) {
        daoSession.clear(); // it will make data upto date (actual data)
        List<Video> result = Collections.emptyList();
        try {

            // The audio list methods mirror the video ones, differing only in the Type value they
            // filter on.
            QueryBuilder<Video> requestDaoQueryBuilder = daoSession.getVideoDao().queryBuilder().where(VideoDao.Properties.Type.eq(AUDIO));
            if (isAce) requestDaoQueryBuilder = requestDaoQueryBuilder.orderAsc(VideoDao.Properties.Name);
            else requestDaoQueryBuilder = requestDaoQueryBuilder.orderDesc(VideoDao.Properties.Name);
            result = requestDaoQueryBuilder.list();
        } catch (Exception c) {
            c.printStackTrace();
        }
        return result;
    }

    public List<Video> getAudiosOrderBySize(boolean isAce) {
        daoSession.clear(); // it will make data upto date (actual data)
        List<Video> result = Collections.emptyList();
        try {

            QueryBuilder<Video> requestDaoQueryBuilder = daoSession.getVideoDao().queryBuilder().where(VideoDao.Properties.Type.eq(AUDIO));
            if (isAce) requestDaoQueryBuilder = requestDaoQueryBuilder.orderAsc(VideoDao.Properties.Size);
            else requestDaoQueryBuilder = requestDaoQueryBuilder.orderDesc(VideoDao.Properties.Size);
            result = requestDaoQueryBuilder.list();
        } catch (Exception c) {
            c.printStackTrace();
        }
        return result;
    }

    public List<Video> getAudiosOrderByDuration(boolean isAce) {
        daoSession.clear(); // it will make data upto date (actual data)
        List<Video> result = Collections.emptyList();
        try {

            QueryBuilder<Video> requestDaoQueryBuilder = daoSession.getVideoDao().queryBuilder().where(VideoDao.Properties.Type.eq(AUDIO));
            if (isAce) requestDaoQueryBuilder = requestDaoQueryBuilder.orderAsc(VideoDao.Properties.Duration);
            else requestDaoQueryBuilder = requestDaoQueryBuilder.orderDesc(VideoDao.Properties.Duration);
            result = requestDaoQueryBuilder.list();
        } catch (Exception c) {
            c.printStackTrace();
        }
        return result;
    }


    public boolean delete(Video video) {
        boolean result;

        try {
            // Deletes the row by its key. The file on disk is left untouched.
            daoSession.getVideoDao().delete(video);
            result = true;
        } catch (Exception e) {
            result = false;
            Log.e(TAG, "DeleteMedia: " + e.getMessage());
        }
        return result;
    }


}
