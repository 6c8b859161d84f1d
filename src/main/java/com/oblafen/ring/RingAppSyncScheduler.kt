package com.oblafen.ring

/**
 * RingApp 同步调度器回调：刷新日期并按需调度每日健康分析。
 */
internal class RingAppSyncScheduler(
    private val app: RingApp,
) {
    /**
     * Refreshes the app date first, then schedules daily health analysis tagged with auto_sync_
     * followed by the source.
     */
    suspend operator fun invoke(source: String) {
        app.appDateProvider.refresh()
        app.scheduleDailyHealthAnalysisIfNeeded("auto_sync_$source")
    }
}
