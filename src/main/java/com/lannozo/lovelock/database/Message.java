package com.lannozo.lovelock.database;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Room table of the chat messages this device sends. A message stays pending until the server has
 * taken it, and PendingMessageService sends the pending ones again when the connection returns.
 */
@Entity(tableName = "message")
public class Message {

    /**
     * Made on the device and sent as device_message_id, so a resent message keeps its id.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "id")
    public String id;

    /**
     * The text, or the local path of the file for "VOICE" and "FILE" messages.
     */
    @ColumnInfo(name = "body")
    public String body;

    @ColumnInfo(name = "created_at")
    public String createdAt;

    @ColumnInfo(name = "updated_at")
    public String updatedAt;

    @ColumnInfo(name = "receiver_id")
    public String receiverId;

    @ColumnInfo(name = "sender_id")
    public String senderId;

    /**
     * 1 once the server has taken the message; anything else is pending.
     */
    @ColumnInfo(name = "status")
    public int status;

    /**
     * "VOICE", "FILE", or the type of a plain text message.
     */
    @ColumnInfo(name = "type")
    public String type;

    /**
     * Optional extra sent with the message; may be null.
     */
    @ColumnInfo(name = "meta")
    public String meta;
}
