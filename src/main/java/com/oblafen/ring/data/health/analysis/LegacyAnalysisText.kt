/*
 * Hashes trimmed legacy text into a lowercase hex SHA-256 digest, and reads the legacyReplacements
 * object of a JSON payload into a map.
 */
package com.oblafen.ring.data.health.analysis

import com.google.gson.JsonParser
import java.security.MessageDigest

internal fun legacyAnalysisTextDigest(text: String): String {
    val bytes = MessageDigest.getInstance("SHA-256")
        .digest(text.trim().toByteArray(Charsets.UTF_8))
    // Masking with 0xff turns negative bytes into two-digit hex.
    return bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}

/**
 * A missing legacyReplacements object yields an empty map.
 */
internal fun parseLegacyAnalysisReplacements(payload: String): Map<String, String> =
    JsonParser.parseString(payload)
        .asJsonObject
        .getAsJsonObject("legacyReplacements")
        ?.entrySet()
        ?.associate { it.key to it.value.asString }
        .orEmpty()
