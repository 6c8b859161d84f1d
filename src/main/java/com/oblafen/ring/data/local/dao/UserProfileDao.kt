/*
 * Reads and replaces the profile row in slot 1; switchCurrentForLogin swaps it in one transaction,
 * checking the stored row before and after the write.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.oblafen.ring.data.local.entity.UserProfileEntity

@Dao
interface UserProfileDao {
    @Query("SELECT * FROM user_profile WHERE profileSlot = 1 LIMIT 1")
    suspend fun findCurrent(): UserProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: UserProfileEntity)

    @Transaction
    suspend fun switchCurrentForLogin(
        expected: UserProfileEntity?,
        replacement: UserProfileEntity,
        saveSession: () -> Unit
    ): UserProfileEntity {
        // A failed check throws, which rolls back the transaction before any write; a null
        // expected requires that slot 1 holds no row.
        check(findCurrent() == expected) { "Login identity changed" }
        upsert(replacement)
        val current = findCurrent()
        check(current == replacement) { "Login profile readback failed" }
        // Runs only after the readback matches, while still inside the transaction.
        saveSession()
        return requireNotNull(current)
    }
}
