package com.lannozo.lovelock.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface MessageDao {
    /**
     * The sender's messages that the server has not taken yet (status other than 1), oldest first.
     */
    @Query("SELECT * FROM message WHERE sender_id = :senderId AND status != 1 ORDER BY created_at")
    List<Message> getPendingMessages(String senderId);

    /**
     * The sender's pending messages to one receiver (one chat thread), oldest first.
     */
    @Query("SELECT * FROM message WHERE sender_id = :senderId AND receiver_id = :receiverId AND status != 1 ORDER BY created_at")
    List<Message> getPendingMessages(String senderId, String receiverId);

    /**
     * The stored row of one message, or null when there is none.
     */
    @Query("SELECT * FROM message WHERE id = :id")
    Message getMessage(String id);

    /**
     * A message with an id already stored replaces that row. Returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertOrReplace(Message message);

    @Query("DELETE FROM message WHERE id = :id")
    int delete(String id);
}
