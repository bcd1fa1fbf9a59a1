package com.ab.videoplayer.database.entities;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One media row, audio and video alike; type tells them apart (MediaHelper.AUDIO 0, VIDEO 1).
 * Fields are public because VideoFinderService fills them directly.
 */
@Entity
public class Video {

    /**
     * Null until the row is inserted. Update and delete find the row by this id.
     */
    @Id(autoincrement = true)
    public Long id;
    /**
     * Full file path; MediaHelper uses it as the match key.
     */
    public String data;
    /**
     * File name with its extension, e.g. "clip.mp4". Renaming changes it together with data.
     */
    public String name;
    /**
     * Length in milliseconds.
     */
    public Long duration;
    /**
     * File size in bytes.
     */
    public Long size;
    /**
     * Boxed Integer: compare it with MediaHelper.AUDIO or VIDEO by value, because == compares
     * references.
     */
    public Integer type;
    /**
     * Path of the PNG thumbnail in the app data directory; null or "" when none was made yet.
     */
    public String thumbnail;
    public String artist;
    public String albumId;
    /**
     * Null on rows carried over by MigrationHelper from a table that had no such column.
     */
    public String displayName;

    /**
     * Argument order follows the fields; callers pass null for id so that an insert assigns one.
     */
    public Video(Long id, String data, String name, Long duration, Long size,
            Integer type, String thumbnail, String artist, String albumId,
            String displayName) {
        this.id = id;
        this.data = data;
        this.name = name;
        this.duration = duration;
        this.size = size;
        this.type = type;
        this.thumbnail = thumbnail;
        this.artist = artist;
        this.albumId = albumId;
        this.displayName = displayName;
    }

    public Video() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDuration() {
        return this.duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getSize() {
        return this.size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Integer getType() {
        return this.type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbumId() {
        return this.albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
