/*
 * Room entity holding the app's single row of setup flags, plus a revision and update time.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_state")
data class AppStateEntity(
    @PrimaryKey val stateSlot: Int = SINGLETON_SLOT,
    val onboardingCompleted: Boolean,
    val userInfoSetupCompleted: Boolean,
    val deviceBindingCompleted: Boolean,
    val revision: Long,
    val updatedAt: Long
) {
    init {
        // Any slot other than 1 throws IllegalArgumentException, so the table can only hold the
        // one row keyed 1.
        require(stateSlot == SINGLETON_SLOT) { "app_state only accepts slot 1" }
    }

    companion object {
        const val SINGLETON_SLOT = 1
    }
}
