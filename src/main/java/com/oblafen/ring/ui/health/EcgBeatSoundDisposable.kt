/*
 * Releases the held beat sound player once the enclosing Compose effect is disposed.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.DisposableEffectResult

internal class EcgBeatSoundDisposable(
    private val beatSoundPlayer: EcgBeatSoundPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        beatSoundPlayer.release()
    }
}
