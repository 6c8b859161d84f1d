package com.oblafen.ring

/**
 * Database step run once local identity is set; delegates to ensureDatabaseInitialized.
 */
private suspend fun RingApp.initializeDatabaseAfterLocalIdentity() {
    ensureDatabaseInitialized()
}
