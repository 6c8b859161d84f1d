/*
 * Turns a stored avatar string into a Compose ImageBitmap by parsing it as a URI and decoding it
 * from a local source.
 */
package com.oblafen.ring.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * A null bitmap from the decoder passes through, so callers get null for any avatar that cannot be
 * shown.
 */
internal fun decodeAvatarImage(context: Context, avatarValue: String): ImageBitmap? =
    decodeAvatarBitmap(context, avatarValue)?.asImageBitmap()

/**
 * 解码本地头像：updateAvatar 存的 file:// URI 或 content:// URI；其他（如远程 URL）或读取失败返回 null。
 */
internal fun decodeAvatarBitmap(context: Context, avatarValue: String): Bitmap? = runCatching {
    val uri = Uri.parse(avatarValue)
    // The content stream is closed by use after decoding, and any exception on the way becomes
    // null through runCatching.
    when (uri.scheme) {
        "file" -> uri.path?.let(BitmapFactory::decodeFile)
        "content" -> context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        else -> null
    }
}.getOrNull()
