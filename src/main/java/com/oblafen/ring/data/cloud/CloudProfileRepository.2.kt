package com.oblafen.ring.data.cloud

import java.io.File

/**
 * Any other or missing extension is labelled image/jpeg.
 */
private fun File.avatarMimeType(): String {
    return when (extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }
}

private fun String.isRemoteAvatarUrl(): Boolean =
    startsWith("http://") || startsWith("https://") || startsWith("/uploads/")
