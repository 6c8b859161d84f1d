/*
 * Three distinct integer codes for sport upload state, 0 through 2.
 */
package com.oblafen.ring.data.local

const val SPORT_UPLOAD_PENDING = 0
const val SPORT_UPLOAD_ACKED = 1
const val SPORT_UPLOAD_BLOCKED = 2
