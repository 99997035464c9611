/*
 * Room queries for profiles; both upserts use REPLACE, so writing a Profile with an existing id
 * overwrites the whole row.
 */
package com.dorberix.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profiles ORDER BY id")
    suspend fun getAll(): List<Profile>

    /**
     * Returns null when no row has isDefault set; nothing here keeps more than one default, and
     * with several only one is returned.
     */
    @Query("SELECT * FROM profiles WHERE isDefault = 1 LIMIT 1")
    suspend fun getDefault(): Profile?

    @Query("SELECT * FROM profiles WHERE id = :id LIMIT 1")
    suspend fun getById(id: Int): Profile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: Profile)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(profiles: List<Profile>)

    @Query("DELETE FROM profiles WHERE id = :id")
    suspend fun deleteById(id: Int)

    @Query("DELETE FROM profiles")
    suspend fun clearAll()
}
