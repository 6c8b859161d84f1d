package com.oblafen.ring.ui.profile

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Null whenever decodeAvatarBitmap returns null. Otherwise the bitmap is converted for Compose.
 */
internal fun decodeAvatarImage(context: Context, avatarValue: String): ImageBitmap? =
    decodeAvatarBitmap(context, avatarValue)?.asImageBitmap()
