/*
 * Lambda reading an HRV record's userId, shaped like a key selector.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HrvEntity

private val HrvUserIdKey = { it: HrvEntity -> it.userId }
