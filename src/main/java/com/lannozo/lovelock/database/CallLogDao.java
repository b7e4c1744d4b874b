package com.lannozo.lovelock.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;

@Dao
public interface CallLogDao {
    /**
     * Returns the new row id.
     */
    @Insert
    long insert(CallLog callLog);
}
