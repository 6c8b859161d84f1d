/*
 * Defines the Room row for the user profile in a table limited to one row. Because the primary key
 * profileSlot must equal SINGLETON_SLOT, each write targets the same key instead of adding a row.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "user_profile",
    indices = [
        Index(value = ["localUserId"], unique = true),
        Index(value = ["serverUserId"], unique = true)
    ]
)
data class UserProfileEntity(
    @PrimaryKey val profileSlot: Int = SINGLETON_SLOT,
    val localUserId: Long,
    val serverUserId: String?,
    val accountType: String,
    val nickname: String?,
    val phone: String?,
    val avatarUrl: String?,
    val heightCm: Int?,
    val weightKg: Int?,
    val sex: Int?,
    val age: Int?,
    val skinColor: Int?,
    val pendingDeviceSync: Boolean,
    val revision: Long,
    val createdAt: Long,
    val updatedAt: Long,
) {
    // Only a single profile row is ever stored.
    init { require(profileSlot == SINGLETON_SLOT) { "user_profile only accepts slot 1" } }
    companion object { const val SINGLETON_SLOT = 1 }
}
