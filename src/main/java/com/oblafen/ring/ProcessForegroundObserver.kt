package com.oblafen.ring

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Maps lifecycle onStart to the app entering the foreground and onStop to entering the background,
 * passing "process" as the source.
 */
class ProcessForegroundObserver(
    private val app: RingApp
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        app.onAppEnteredForeground("process")
    }

    override fun onStop(owner: LifecycleOwner) {
        app.onAppEnteredBackground("process")
    }
}
