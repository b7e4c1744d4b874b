package com.lannozo.lovelock.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * The app's one Room database: matches, messages and call logs. Queries must run off the main
 * thread.
 */
@Database(entities = {MatchUser.class, Message.class, CallLog.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "app_database";

    private static AppDatabase mAppDatabase;

    public abstract MatchUserDao matchUserDao();

    public abstract MessageDao newMessageDao();

    public abstract CallLogDao callLogDao();

    /**
     * Built on the application context, so any context will do.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (mAppDatabase == null) {
            mAppDatabase = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                    .build();
        }
        return mAppDatabase;
    }

    /**
     * Only forgets the instance; it is not closed, because DAOs taken from it may still be in use
     * on other threads. The next getInstance() opens a new one.
     */
    public static synchronized void destroyInstance() {
        mAppDatabase = null;
    }
}
