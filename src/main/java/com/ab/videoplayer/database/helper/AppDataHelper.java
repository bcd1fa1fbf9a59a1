/*
 * Stores app settings as key/value rows in a greenDAO AppData table and reads them back with fixed
 * defaults. Each row uses one typed value column: int, boolean, short or string. The
 * insertOrUpdate overloads pick the column from the Java type of the argument. Each getter reads
 * the matching column for one settings key and falls back to a default when the row is absent, its
 * value is null or the query throws. Writes to the two bass keys also push the new value to one
 * optional listener, so an audio component can react without polling.
 */
package com.ab.videoplayer.database.helper;

import com.ab.videoplayer.database.AppStatics;
import com.ab.videoplayer.database.entities.AppData;
import com.ab.videoplayer.database.entities.AppDataDao;
import com.ab.videoplayer.database.entities.DaoSession;

import java.util.List;

public class AppDataHelper {
    private final DaoSession daoSession;
    /**
     * Holds at most one listener: setListener replaces any earlier one, and passing null turns the
     * notifications off.
     */
    private AppDataUpdateListener listener;

    public AppDataHelper(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public void setListener(AppDataUpdateListener listener) {
        this.listener = listener;
    }


    /* int:
    insert only when nothing in DB
    update it if it already exist
     */
    public boolean insertOrUpdate(String key, Integer value_I) {
        boolean result = false;
        try {
            // Every row with this key is loaded. If duplicates exist, only the first one is
            // updated and none are removed.
            List<AppData> response = daoSession.getAppDataDao().queryBuilder().where(AppDataDao.Properties.Key.eq(key)).build().list();
            if (response.size() == 0) daoSession.getAppDataDao().insert(new AppData(key, value_I));
            else {
                response.get(0).setValue_I(value_I);
                daoSession.getAppDataDao().update(response.get(0));
            }
            // Reached only when the insert or update did not throw. Any exception leaves the
            // result false and is only printed.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /* boolean:
    insert only when nothing in DB
    update it if it already exist
     */
    public boolean insertOrUpdate(String key, Boolean value_B) {
        boolean result = false;
        try {

            List<AppData> response = daoSession.getAppDataDao().queryBuilder().where(AppDataDao.Properties.Key.eq(key)).build().list();
            if (response.size() == 0) daoSession.getAppDataDao().insert(new AppData(key, value_B));
            else {
                response.get(0).setValue_B(value_B);
                daoSession.getAppDataDao().update(response.get(0));
            }
            result = true;
            // Runs after result is set to true. An exception from the listener, or from unboxing a
            // null value_B, is caught and the method still returns true, although the row was
            // written.
            if (key.equals(AppStatics.BASS_ENABLED) && listener != null) listener.bassEnabled(value_B);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /* Short:
    insert only when nothing in DB
    update it if it already exist
     */
    public boolean insertOrUpdate(String key, Short value_S) {
        // Java picks this overload only for a Short argument.
        // insertOrUpdate(AppStatics.BASS_STRENGTH, 500) boxes to Integer, stores in value_I and
        // skips the listener, while (short) 500 lands here.
        boolean result = false;
        try {
            List<AppData> response = daoSession.getAppDataDao().queryBuilder().where(AppDataDao.Properties.Key.eq(key)).build().list();
            if (response.size() == 0) daoSession.getAppDataDao().insert(new AppData(key, value_S));
            else {
                response.get(0).setValue_S(value_S);
                daoSession.getAppDataDao().update(response.get(0));
            }

            result = true;
            if (key.equals(AppStatics.BASS_STRENGTH) && listener != null) listener.bassStrengthChanges(value_S);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /* String:
    insert only when nothing in DB
    update it if it already exist
     */
    public boolean insertOrUpdate(String key, String value_St) {
        boolean result = false;
        try {
            List<AppData> response = daoSession.getAppDataDao().queryBuilder().where(AppDataDao.Properties.Key.eq(key)).build().list();
            if (response.size() == 0) daoSession.getAppDataDao().insert(new AppData(key, value_St));
            else {
                response.get(0).setValue_St(value_St);
                daoSession.getAppDataDao().update(response.get(0));
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean getBackgroundPlay() {
        boolean result = true;
        try {
            AppData appData = daoSession.getAppDataDao().queryBuilder()
                    .where(AppDataDao.Properties.Key.eq(AppStatics.BACKGROUND_PLAY)).build().unique();
            // unique() returns null when no row matches. The resulting NullPointerException, or
            // one from unboxing a null stored Boolean, is swallowed and the default true stays.
            result = appData.getValue_B();
        } catch (Exception e) {
        }

        return result;
    }


    public boolean getRepeat() {
        boolean result = false;
        try {
            AppData appData = daoSession.getAppDataDao().queryBuilder()
                    .where(AppDataDao.Properties.Key.eq(AppStatics.REPEAT)).build().unique();
            result = appData.getValue_B();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Overlay size
     *
     * @return stored size, 260 when none is stored
     */
    public Integer getOverlaySize() {
        Integer result = 260;
        try {
            AppData appData = daoSession.getAppDataDao().queryBuilder().where(AppDataDao.Properties.Key.eq(AppStatics.OVERLAY_SIZE)).build().unique();
            result = appData.getValue_I();
            // A row saved through another overload has a null value_I. This maps it to the same
            // 260 as a missing row.
            if (result == null) result = 260;
        } catch (Exception e) {
            result = 260;
        }

        return result;
    }


    public boolean getBassEnabled() {
        boolean result = false;
        try {
            AppData appData = daoSession.getAppDataDao().queryBuilder().where(AppDataDao.Properties.Key.eq(AppStatics.BASS_ENABLED)).build().unique();
            result = appData.getValue_B();
        } catch (Exception e) {
        }

        return result;
    }


    public boolean getPlayNextSong() {
        boolean result = true;
        try {
            AppData appData = daoSession.getAppDataDao().queryBuilder()
                    .where(AppDataDao.Properties.Key.eq(AppStatics.PLAY_NEXT_SONG)).build().unique();
            result = appData.getValue_B();
        } catch (Exception e) {
        }

        return result;
    }

    public Short getBassStrength() {
        Short result = 1000;
        try {
            AppData appData = daoSession.getAppDataDao().queryBuilder()
                    .where(AppDataDao.Properties.Key.eq(AppStatics.BASS_STRENGTH)).build().unique();
            // The Short is returned without unboxing, so a row whose short column is null makes
            // this return null rather than 1000.
            result = appData.getValue_S();
        } catch (Exception e) {
        }

        return result;
    }


    public String getDeviceId() {
        daoSession.clear();  // it will make data upto date (actual data)
        // The empty string is what callers get when no device id row exists or the lookup throws.
        String result = "";
        try {
            AppData appData = daoSession.getAppDataDao().queryBuilder()
                    .where(AppDataDao.Properties.Key.eq(AppStatics.DEVICE_ID)).build().unique();
            result = appData.getValue_St();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Called on the writing thread from insertOrUpdate, after the row is written, and only for the
     * BASS_ENABLED and BASS_STRENGTH keys.
     */
    public interface AppDataUpdateListener {
        void bassStrengthChanges(short strength);

        void bassEnabled(boolean enabled);
    }


}
