/*
 * Returns a heart rate record's userId, for use as a function value.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HeartRateEntity

private object HeartRateUserIdSelector : (HeartRateEntity) -> Long {
    override fun invoke(it: HeartRateEntity): Long = it.userId
}
