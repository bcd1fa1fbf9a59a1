/*
 * Holds one settings row for greenDAO. Each of the four one-value constructors sets the key and a
 * single typed column. The full constructor sets every column, id included, and the empty one
 * leaves all of them null.
 */
package com.ab.videoplayer.database.entities;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One settings row: a key and one column per value type. AppDataHelper writes and reads only the
 * column that matches the value's type, so the others stay null.
 */
@Entity
public class AppData {

    /**
     * A null id on a new row lets the database pick the next id when the row is inserted.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * Setting name, such as OVERLAY_SIZE or REPEAT; DatabaseTest expects one row per key.
     */
    private String key;
    private Integer value_I;
    private Boolean value_B;
    private Short value_S;
    private String value_St;

    /**
     * The overload is chosen by the argument's static type: a bare literal such as 500 is an int
     * and boxes to Integer, so a Short value needs a cast, as DatabaseTest does with (short) 500.
     */
    public AppData(String key, Integer value_I) {
        this.key = key;
        this.value_I = value_I;
    }

    public AppData(String key, Boolean value_B) {
        this.key = key;
        this.value_B = value_B;
    }

    public AppData(String key, Short value_S) {
        this.key = key;
        this.value_S = value_S;
    }

    public AppData(String key, String value_St) {
        this.key = key;
        this.value_St = value_St;
    }

    /**
     * Sets every column at once, id included; a null id means the row is not stored yet.
     */
    public AppData(Long id, String key, Integer value_I, Boolean value_B,
            Short value_S, String value_St) {
        this.id = id;
        this.key = key;
        this.value_I = value_I;
        this.value_B = value_B;
        this.value_S = value_S;
        this.value_St = value_St;
    }

    public AppData() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getValue_I() {
        return this.value_I;
    }

    public void setValue_I(Integer value_I) {
        this.value_I = value_I;
    }

    public Boolean getValue_B() {
        return this.value_B;
    }

    public void setValue_B(Boolean value_B) {
        this.value_B = value_B;
    }

    public Short getValue_S() {
        return this.value_S;
    }

    public void setValue_S(Short value_S) {
        this.value_S = value_S;
    }

    public String getValue_St() {
        return this.value_St;
    }

    public void setValue_St(String value_St) {
        this.value_St = value_St;
    }
}
