package com.oblafen.ring.data.health.analysis

/**
 * Loads the source data needed to assemble one daily analysis snapshot.
 */
internal interface DailyHealthMetricSourceLoader {
    /**
     * Sources with no data can only come back as null summaries or empty lists.
     */
    suspend fun load(request: DailyHealthMetricSourceLoadRequest): DailyHealthMetricSourceData
}
