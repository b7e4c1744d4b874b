package com.lannozo.lovelock.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import com.google.gson.Gson;

/**
 * Room table of the calls made and received. A log travels between the call screens as the JSON
 * of toString() and is read back with fromString().
 */
@Entity(tableName = "call_log")
public class CallLog {

    // Left at 0 until inserted, so Room assigns the next row id.
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * "VIDEO_CALL", or an audio call.
     */
    @ColumnInfo(name = "type")
    public String type;

    @ColumnInfo(name = "recipient_id")
    public String recipientId;

    @ColumnInfo(name = "creator_id")
    public String creatorId;

    /**
     * UTC "yyyy-MM-dd HH:mm:ss".
     */
    @ColumnInfo(name = "date")
    public String date;

    /**
     * "REQUESTED", "ACCEPTED", "REJECTED" and so on.
     */
    @ColumnInfo(name = "status")
    public String status;

    /**
     * Length of the call in milliseconds.
     */
    @ColumnInfo(name = "length")
    public int length;

    public static CallLog fromString(String json) {
        return new Gson().fromJson(json, CallLog.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
