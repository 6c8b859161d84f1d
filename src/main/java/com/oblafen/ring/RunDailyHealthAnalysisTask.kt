/*
 * Launches daily health analysis in the app scope and returns the Job.
 */
package com.oblafen.ring

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun RingApp.runDailyHealthAnalysisTask(reason: String): Job {
    return appScope.launch {
        runDailyHealthAnalysisIfNeeded(reason)
    }
}
