/*
 * Plays a raw sound resource once per beat through one MediaPlayer created from the application
 * context. Call prepare first, then playBeat for each beat, then release. After release, prepare
 * can create a new player. playBeat does nothing until a prepare has succeeded. MediaPlayer
 * failures are caught and logged.
 */
package com.oblafen.ring.ui.health

import android.content.Context
import android.media.MediaPlayer
import com.oblafen.ring.R
import com.oblafen.ring.core.logging.AppLogger

class EcgBeatSoundPlayer(context: Context) {
    private val appContext = context.applicationContext
    private var player: MediaPlayer? = null
    private var lastStartedAtMillis: Long = 0L

    fun prepare() {
        // Keeps the existing player, so repeated prepare calls create nothing new.
        if (player != null) return
        runCatching {
            player = MediaPlayer.create(appContext, R.raw.vidio)
        }.onFailure { err ->
            player = null
            AppLogger.w(TAG, "ECG beat sound prepare failed: ${err.javaClass.simpleName}:${err.message}")
        }
    }

    fun playBeat() {
        val mediaPlayer = player ?: return
        runCatching {
            val now = System.currentTimeMillis()
            // Drops the call while the sound is still playing and started under 190 ms ago: if it
            // started at 1000 ms, a call at 1150 is skipped and a call at 1200 restarts it from
            // the beginning.
            if (mediaPlayer.isPlaying && now - lastStartedAtMillis < MIN_REPLAY_INTERVAL_MS) {
                return
            }
            mediaPlayer.seekTo(0)
            mediaPlayer.start()
            lastStartedAtMillis = now
        }.onFailure { err ->
            AppLogger.w(TAG, "ECG beat sound play failed: ${err.javaClass.simpleName}:${err.message}")
        }
    }

    fun release() {
        val mediaPlayer = player ?: return
        runCatching {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
        }.onFailure { err ->
            AppLogger.w(TAG, "ECG beat sound stop failed: ${err.javaClass.simpleName}:${err.message}")
        }
        runCatching {
            mediaPlayer.release()
        }.onFailure { err ->
            AppLogger.w(TAG, "ECG beat sound release failed: ${err.javaClass.simpleName}:${err.message}")
        }
        player = null
        lastStartedAtMillis = 0L
    }

    companion object {
        private const val TAG = "EcgBeatSoundPlayer"
        private const val MIN_REPLAY_INTERVAL_MS = 190L
    }
}
