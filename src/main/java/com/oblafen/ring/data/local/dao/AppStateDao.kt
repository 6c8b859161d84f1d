package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.AppStateEntity

@Dao
interface AppStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: AppStateEntity)

    /**
     * The table is read as a single row fixed at stateSlot 1. This returns null until a row in slot 1
     * has been upserted.
     */
    @Query("SELECT * FROM app_state WHERE stateSlot = 1 LIMIT 1")
    suspend fun findCurrent(): AppStateEntity?
}
