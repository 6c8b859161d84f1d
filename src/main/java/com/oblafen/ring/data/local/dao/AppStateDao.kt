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
     * The table is read as a single row fixed at id 1. This returns null until a row with id 1 has
     * been upserted.
     */
    @Query("SELECT * FROM app_state WHERE id = 1 LIMIT 1")
    suspend fun findCurrent(): AppStateEntity?
}
