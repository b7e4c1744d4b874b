package com.lannozo.lovelock.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface CallLogDao {
    /**
     * Returns the new row id.
     */
    @Insert
    long insert(CallLog callLog);

    /**
     * Newest first; date is UTC "yyyy-MM-dd HH:mm:ss", so it sorts as text.
     */
    @Query("SELECT * FROM call_log ORDER BY date DESC, id DESC")
    List<CallLog> getAll();
}
