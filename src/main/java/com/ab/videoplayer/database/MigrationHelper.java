package com.ab.videoplayer.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Brings stored tables in line with the current DAO schema. A missing table is created. A table
 * whose columns differ is rebuilt: the values of the columns that both the stored table and the
 * DAO have are kept, dropped columns are lost and new columns start out null.
 */
public class MigrationHelper {

    @SafeVarargs
    public static void migrate(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        Database database = new StandardDatabase(db);

        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig daoConfig = new DaoConfig(database, daoClass);
            String table = quote(daoConfig.tablename);
            List<String> storedColumns = getColumns(db, table);

            // PRAGMA table_info gives no rows for a table that does not exist.
            if (storedColumns.isEmpty()) {
                createTable(database, daoClass);
                continue;
            }

            // Same columns as the DAO: nothing to migrate.
            if (new HashSet<>(storedColumns).equals(new HashSet<>(Arrays.asList(daoConfig.allColumns))))
                continue;

            // Shared columns in the DAO's order. For example, stored _id, DATA, NAME against a DAO
            // that also has DISPLAY_NAME gives "_id","DATA","NAME". The set check above ignores
            // order, so a table with the same columns in another order is left as it is.
            List<String> shared = new ArrayList<>();
            for (String column : daoConfig.allColumns) {
                if (storedColumns.contains(column)) shared.add(quote(column));
            }
            String columns = TextUtils.join(",", shared);
            // Built from the unquoted name before quoting, e.g. VIDEO gives "VIDEO_TEMP".
            String tempTable = quote(daoConfig.tablename + "_TEMP");

            // In SQLite, DROP and CREATE roll back too, so a failure at any step leaves the stored
            // table and its rows as they were.
            db.beginTransaction();
            try {
                // With no shared column there is nothing to copy, and a SELECT with an empty
                // column list is not valid SQL.
                if (!shared.isEmpty()) {
                    // Clears a temporary table of that name that is still open on this connection.
                    db.execSQL("DROP TABLE IF EXISTS " + tempTable);
                    db.execSQL("CREATE TEMPORARY TABLE " + tempTable + " AS SELECT " + columns + " FROM " + table);
                }
                db.execSQL("DROP TABLE " + table);
                createTable(database, daoClass);
                if (!shared.isEmpty()) {
                    // Row ids come along when _id is shared, so ids held elsewhere still match
                    // their rows.
                    db.execSQL("INSERT INTO " + table + " (" + columns + ") SELECT " + columns + " FROM " + tempTable);
                    db.execSQL("DROP TABLE " + tempTable);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Column names of the stored table, empty when the table does not exist.
     */
    private static List<String> getColumns(SQLiteDatabase db, String quotedTable) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quotedTable + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) columns.add(cursor.getString(nameIndex));
        } finally {
            cursor.close();
        }
        return columns;
    }

    /**
     * Calls the DAO's generated static createTable(Database, boolean).
     */
    private static void createTable(Database database, Class<? extends AbstractDao<?, ?>> daoClass) {
        try {
            // Static, so it is invoked on null. The boolean is greenDAO's ifNotExists; false makes
            // the CREATE fail if the table is still there.
            daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, database, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create table for " + daoClass.getName(), e);
        }
    }

    /**
     * Embedded quotes are doubled, e.g. a"b becomes "a""b", so any name is read as one identifier.
     */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
