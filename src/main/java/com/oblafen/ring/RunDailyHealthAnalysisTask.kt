package com.oblafen.ring

import kotlinx.coroutines.launch

/**
 * Returns at once; the analysis runs later on appScope.
 */
private fun RingApp.runDailyHealthAnalysisTask(reason: String) {
    appScope.launch {
        runDailyHealthAnalysisIfNeeded(reason)
    }
}
