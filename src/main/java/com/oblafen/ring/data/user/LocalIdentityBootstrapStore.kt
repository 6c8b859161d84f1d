/*
 * Persistent store that the coordinator reads, or seeds with a candidate snapshot.
 */
package com.oblafen.ring.data.user

interface LocalIdentityBootstrapStore {
    suspend fun read(): LocalIdentitySnapshot?
    suspend fun initializeIfAbsent(candidate: LocalIdentitySnapshot): LocalIdentitySnapshot
}
