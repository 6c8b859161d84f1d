package com.oblafen.ring

/**
 * Suspends until the app's database initialization has been ensured.
 */
internal suspend fun RingApp.initializeDatabaseAfterLocalIdentity() {
    ensureDatabaseInitialized()
}
