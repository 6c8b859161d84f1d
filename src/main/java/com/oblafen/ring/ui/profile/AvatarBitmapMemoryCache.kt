/*
 * Synchronized in-memory cache that holds at most four avatar bitmaps in least-recently-used
 * order. Each put marks its key as the newest overall and, when a userId is given, as that user's
 * newest. get, getLatest and getLatestAny read bitmaps back through these pointers. Eviction also
 * clears any pointer to the removed key, so none of the pointers are left naming an evicted key.
 */
package com.oblafen.ring.ui.profile

import androidx.compose.ui.graphics.ImageBitmap

private object AvatarBitmapMemoryCache {
    private const val MAX_SIZE = 4
    /**
     * Access order is on, so each read or write moves the entry to the end and first() is the
     * least recently used. With A, B, C and D cached, putting E evicts A unless A was read since.
     */
    private val bitmaps = LinkedHashMap<String, ImageBitmap>(MAX_SIZE, 0.75f, true)
    private val latestUserKeys = mutableMapOf<Long, String>()
    private var latestKey: String? = null

    @Synchronized
    fun get(key: String): ImageBitmap? = bitmaps[key]

    @Synchronized
    fun getLatest(userId: Long?): ImageBitmap? {
        val remoteKey = userId?.let { latestUserKeys[it] }
        // Reading through bitmaps::get also counts as an access and refreshes that entry's
        // recency.
        return remoteKey?.let(bitmaps::get)
    }

    @Synchronized
    fun getLatestAny(): ImageBitmap? {
        val key = latestKey
        return key?.let(bitmaps::get)
    }

    @Synchronized
    fun put(key: String, userId: Long?, bitmap: ImageBitmap) {
        bitmaps[key] = bitmap
        latestKey = key
        if (userId != null) latestUserKeys[userId] = key
        while (bitmaps.size > MAX_SIZE) {
            val eldestKey = bitmaps.entries.first().key
            bitmaps.remove(eldestKey)
            latestUserKeys.entries.removeAll { it.value == eldestKey }
            if (latestKey == eldestKey) {
                latestKey = bitmaps.entries.lastOrNull()?.key
            }
        }
    }
}
