/*
 * Suspends to fetch the current user and returns 0 if there is none.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.RingApp

/**
 * 读取当前用户 ID（无则 0）。
 */
internal suspend fun loadEcgUserId(app: RingApp): Long {
    return app.userRepository.getCurrentUser()?.userId ?: 0L
}
