/*
 * Converts a CloudSession to and from JSON wrapped with a version number. decode returns null when
 * parsing fails, when the version differs from 1, when the session is missing, or when the session
 * fails isStructurallyValid.
 */
package com.oblafen.ring.data.session

import com.google.gson.Gson

class CloudSessionPayloadCodec(
    private val gson: Gson = Gson()
) {
    fun encode(session: CloudSession): String {
        return gson.toJson(
            VersionedCloudSessionPayload(
                version = CURRENT_VERSION,
                session = session
            )
        )
    }

    fun decode(payload: String): CloudSession? {
        val versioned = runCatching {
            gson.fromJson(payload, VersionedCloudSessionPayload::class.java)
        }.getOrNull()
        if (versioned?.version == CURRENT_VERSION) {
            return versioned.session?.takeIf { it.isStructurallyValid() }
        }
        return null
    }

    private data class VersionedCloudSessionPayload(
        val version: Int,
        val session: CloudSession
    )

    private companion object {
        const val CURRENT_VERSION = 1
    }
}
