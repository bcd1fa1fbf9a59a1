// Stand-in, for Robolectric runs only, for the device's media store (the "media" content
// provider): it lists the video and audio files found under one folder of the host, and keeps the
// image rows the app inserts.
package com.ab.videoplayer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Content provider for the authority "media", registered by the test (for example with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media")).
 *
 * <p>Queries on MediaStore.Video.Media.EXTERNAL_CONTENT_URI and
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI answer from the files under the folder given to
 * {@link #setRoot(File)}, sub-folders included, read anew on every query. Videos are the files
 * ending in mp4, mkv, avi, 3gp, webm, wmv, mov or flv; audio the files ending in mp3, m4a, wav,
 * ogg, flac or aac (case-insensitive). With no folder set, both are empty.
 *
 * <p>Each kind numbers its rows from 1 in the order of their absolute paths, so an _ID stays the
 * same while the folder's content does. Duration, artist and album come from
 * MediaMetadataRetriever on the path (under Robolectric, what the test gave
 * ShadowMediaMetadataRetriever); a missing duration is 0, a missing artist "&lt;unknown&gt;" and a
 * missing album the parent folder's name. TITLE is the file name without its extension.
 *
 * <p>Columns are returned by name as the projection asks (all of the kind's columns for a null
 * projection); a column the kind does not have throws IllegalArgumentException, as SQLite's "no
 * such column" does. A selection may be null or one comparison {@code column = value} or
 * {@code column != value}, the value a {@code ?} bound from selectionArgs, a number or a quoted
 * string; a sort order may be null (path order) or one column with an optional ASC or DESC. Text
 * compares by code point, as SQLite's default collation does.
 *
 * <p>Inserts on MediaStore.Images.Media.EXTERNAL_CONTENT_URI are kept in a list that
 * {@link #getInsertedImages()} returns, and answered with content://media/external/images/media/N,
 * N counting from 1. update and delete change nothing and return 0.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final List<String> VIDEO_EXTENSIONS =
            Arrays.asList("mp4", "mkv", "avi", "3gp", "webm", "wmv", "mov", "flv");
    private static final List<String> AUDIO_EXTENSIONS =
            Arrays.asList("mp3", "m4a", "wav", "ogg", "flac", "aac");

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("avi", "video/avi");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("wmv", "video/x-ms-wmv");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("flv", "video/x-flv");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("flac", "audio/flac");
        MIME_TYPES.put("aac", "audio/aac");
    }

    private static final String UNKNOWN_ARTIST = "<unknown>";

    /** Columns of a video row, in the order a null projection returns them. */
    private static final String[] VIDEO_COLUMNS = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
    };

    /** Columns of an audio row, in the order a null projection returns them. */
    private static final String[] AUDIO_COLUMNS = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
    };

    private static final Pattern SELECTION =
            Pattern.compile("^\\s*(\\w+)\\s*(=|==|!=|<>)\\s*(\\?|-?\\d+|'[^']*')\\s*$");
    private static final Pattern SORT_ORDER =
            Pattern.compile("^\\s*(\\w+)(?:\\s+(ASC|DESC))?\\s*$", Pattern.CASE_INSENSITIVE);

    private static volatile File root;
    private static final List<ContentValues> insertedImages = new ArrayList<>();

    /**
     * Sets the folder whose media files the store lists; null lists none.
     */
    public static void setRoot(File folder) {
        root = folder;
    }

    public static File getRoot() {
        return root;
    }

    /**
     * @return copies of the ContentValues inserted on the images URI, in insert order
     */
    public static List<ContentValues> getInsertedImages() {
        synchronized (insertedImages) {
            List<ContentValues> copies = new ArrayList<>();
            for (ContentValues values : insertedImages) {
                copies.add(new ContentValues(values));
            }
            return copies;
        }
    }

    /**
     * Clears the folder and the inserted images, for a test's set-up or tear-down.
     */
    public static void reset() {
        root = null;
        synchronized (insertedImages) {
            insertedImages.clear();
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        boolean audio;
        if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            audio = false;
        } else if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            audio = true;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String[] allColumns = audio ? AUDIO_COLUMNS : VIDEO_COLUMNS;
        String[] columns = projection == null ? allColumns : projection;
        for (String column : columns) {
            if (!Arrays.asList(allColumns).contains(column)) {
                throw new IllegalArgumentException("no such column: " + column);
            }
        }

        List<Map<String, Object>> rows = readRows(audio);
        rows = select(rows, allColumns, selection, selectionArgs);
        sort(rows, allColumns, sortOrder);

        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int id;
        synchronized (insertedImages) {
            // The values are only kept here. The device's store also adds an image row that later
            // queries can find.
            insertedImages.add(values == null ? new ContentValues() : new ContentValues(values));
            id = insertedImages.size();
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing in this stub. The device's store updates the matching rows and returns
        // their count.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing in this stub. The device's store removes the matching rows and returns
        // their count.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here. The device's store gives a MIME type for its media URIs.
        return null;
    }

    /**
     * One row per media file of the kind under the root, numbered in path order.
     */
    private static List<Map<String, Object>> readRows(boolean audio) {
        List<File> files = new ArrayList<>();
        File folder = root;
        if (folder != null) {
            collect(folder, audio ? AUDIO_EXTENSIONS : VIDEO_EXTENSIONS, files);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getAbsolutePath().compareTo(b.getAbsolutePath());
            }
        });

        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> albums = new ArrayList<>();
        long id = 1;
        for (File file : files) {
            String name = file.getName();
            String extension = extensionOf(name);
            String parent = file.getParentFile() == null ? "" : file.getParentFile().getName();
            String[] metadata = readMetadata(file.getAbsolutePath());

            Map<String, Object> row = new HashMap<>();
            row.put(MediaStore.MediaColumns._ID, id++);
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            row.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.length() - extension.length() - 1));
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            row.put(MediaStore.MediaColumns.SIZE, file.length());
            row.put(MediaStore.MediaColumns.DURATION, parseLong(metadata[0]));
            row.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPES.get(extension));
            // Uses the file's modified time. On the device, DATE_ADDED is when the store first
            // listed the file.
            row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent);
            if (audio) {
                String album = metadata[2] == null ? parent : metadata[2];
                // Every audio row counts as music here, while the device's store sets IS_MUSIC for
                // each file.
                row.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                row.put(MediaStore.Audio.Media.ARTIST, metadata[1] == null ? UNKNOWN_ARTIST : metadata[1]);
                row.put(MediaStore.Audio.Media.ALBUM, album);
                albums.add(album);
            }
            rows.add(row);
        }

        if (audio) {
            // Album ids number the distinct album names from 1 in name order.
            List<String> sortedAlbums = new ArrayList<>(new TreeSet<>(albums));
            for (Map<String, Object> row : rows) {
                long albumId = sortedAlbums.indexOf((String) row.get(MediaStore.Audio.Media.ALBUM)) + 1;
                row.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
            }
        }
        return rows;
    }

    private static void collect(File folder, List<String> extensions, List<File> out) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, extensions, out);
            } else if (child.isFile() && extensions.contains(extensionOf(child.getName()))) {
                out.add(child);
            }
        }
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * @return {duration, artist, album} as the retriever gives them, each null when missing
     */
    private static String[] readMetadata(String path) {
        String[] metadata = new String[3];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            metadata[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            metadata[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        } catch (RuntimeException e) {
            // An unreadable file keeps the defaults.
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
        return metadata;
    }

    private static long parseLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Keeps the rows that match the one comparison in the selection; a null or empty selection
     * keeps all.
     */
    private static List<Map<String, Object>> select(List<Map<String, Object>> rows,
            String[] allColumns, String selection, String[] selectionArgs) {
        if (selection == null || selection.trim().isEmpty()) {
            return rows;
        }
        Matcher matcher = SELECTION.matcher(selection);
        if (!matcher.matches()) {
            // Only one comparison is understood here. The device's store takes any SQLite WHERE
            // clause, so a selection using AND, LIKE or IN throws only in this stub.
            throw new IllegalArgumentException("Unsupported selection: " + selection);
        }
        String column = matcher.group(1);
        if (!Arrays.asList(allColumns).contains(column)) {
            throw new IllegalArgumentException("no such column: " + column);
        }
        boolean equal = matcher.group(2).equals("=") || matcher.group(2).equals("==");
        String operand = matcher.group(3);
        String value;
        if (operand.equals("?")) {
            if (selectionArgs == null || selectionArgs.length != 1) {
                throw new IllegalArgumentException("Selection " + selection + " needs one argument");
            }
            value = selectionArgs[0];
        } else if (operand.startsWith("'")) {
            value = operand.substring(1, operand.length() - 1);
        } else {
            value = operand;
        }

        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (matches(row.get(column), value) == equal) {
                kept.add(row);
            }
        }
        return kept;
    }

    /**
     * Numbers compare by value when the argument is a number too, anything else as text.
     */
    private static boolean matches(Object cell, String value) {
        if (cell == null || value == null) {
            return false;
        }
        if (cell instanceof Number) {
            try {
                return ((Number) cell).longValue() == Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return String.valueOf(cell).equals(value);
            }
        }
        return cell.toString().equals(value);
    }

    private static void sort(List<Map<String, Object>> rows, String[] allColumns, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            return;
        }
        Matcher matcher = SORT_ORDER.matcher(sortOrder);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported sort order: " + sortOrder);
        }
        final String column = matcher.group(1);
        if (!Arrays.asList(allColumns).contains(column)) {
            throw new IllegalArgumentException("no such column: " + column);
        }
        final boolean descending = "DESC".equalsIgnoreCase(matcher.group(2));
        // A stable sort, so equal values stay in path order.
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int result = compareCells(a.get(column), b.get(column));
                return descending ? -result : result;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static int compareCells(Object a, Object b) {
        if (a == null || b == null) {
            // SQLite puts NULL first in ascending order.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return a.toString().compareTo(b.toString());
    }
}
