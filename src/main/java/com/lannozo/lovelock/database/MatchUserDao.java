/*
 * Room queries for the local "match" table of MatchUser rows, mostly addressed by user_id:
 * listing, unread-count upkeep, insert-or-ignore, field updates and bulk deletes.
 */
package com.lannozo.lovelock.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface MatchUserDao {
    /**
     * matched_date is stored as text, so the order comes from string comparison.
     */
    @Query("SELECT * FROM `match` ORDER BY matched_date DESC")
    List<MatchUser> getAll();

    @Query("SELECT unread_message_count FROM `match` WHERE user_id = :userId")
    int getUnreadMessageCount(String userId);

    @Query("UPDATE `match` SET unread_message_count = :unreadMessageCount WHERE user_id=:userId")
    int updateUnreadCount(String userId, int unreadMessageCount);

    /**
     * Increments inside SQL, so no separate read is needed; returns the number of rows changed, 0
     * when userId has no row.
     */
    @Query("UPDATE `match` SET unread_message_count = unread_message_count + 1 WHERE user_id=:userId")
    int increaseUnreadCount(String userId);

    @Query("SELECT id FROM `match` WHERE user_id = :userId LIMIT 1")
    long getMatchUserId(String userId);

    @Query("SELECT * FROM `match` WHERE user_id IN (:matchIds)")
    List<MatchUser> loadAllByIds(int[] matchIds);

    @Query("SELECT * FROM `match` WHERE user_id LIKE :userId LIMIT 1")
    MatchUser loadByUserId(String userId);

    @Insert
    void insertAll(MatchUser... matchUsers);

    /**
     * Because of the unique user_id index, inserting a known user is ignored and returns -1;
     * update can then refresh that row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(MatchUser user);

    @Query("UPDATE `match` SET matched_date = :matchDate , display_name = :name, image_path = :image WHERE user_id=:userId")
    int update(String matchDate, String name, String image, String userId);

    @Query("SELECT image_path FROM `match` WHERE user_id=:userId")
    String getFirstImage(String userId);

    @Query("DELETE FROM `match`")
    void nukeTable();

    @Query("DELETE FROM `match`")
    void clear();

    @Query("select image_path from `match` where user_id=:userId")
    String getUserPhoto(String userId);

    /**
     * Keeps only the listed users; with an empty list no user_id is excluded, so every row is
     * removed.
     */
    @Query("DELETE FROM `match` WHERE user_id NOT IN (:userIds)")
    void deleteOtherThan(List<String> userIds);

    @Query("DELETE FROM `match` WHERE user_id IN (:userIds)")
    int delete(String...userIds);
}
