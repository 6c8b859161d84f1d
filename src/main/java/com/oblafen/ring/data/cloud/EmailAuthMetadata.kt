/*
 * Groups optional client app, device, locale and timezone details into one immutable value.
 */
package com.oblafen.ring.data.cloud

data class EmailAuthMetadata(
    val appVersion: String?,
    val deviceModel: String?,
    val osVersion: String?,
    val locale: String?,
    val timezone: String?
)
