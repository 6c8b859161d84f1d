/*
 * Tracks how many activities are currently started by adding one to RingApp.startedActivityCount
 * on each start and subtracting one on each stop. It logs start, resume, pause and stop with the
 * activity's local class name. The count lives on the shared app object, so other code reading it
 * sees the change.
 */
package com.oblafen.ring

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.oblafen.ring.core.logging.AppLogger

class ActivityTrackingCallbacks(
    private val app: RingApp
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        app.startedActivityCount += 1
        AppLogger.d(
            "RingApp",
            "activity started: name=${activity.localClassName}, count=${app.startedActivityCount}"
        )
    }

    override fun onActivityResumed(activity: Activity) {
        AppLogger.d("RingApp", "activity resumed: name=${activity.localClassName}")
    }

    override fun onActivityPaused(activity: Activity) {
        AppLogger.d("RingApp", "activity paused: name=${activity.localClassName}")
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped so a stop with no counted start leaves 0 rather than 0 - 1 = -1.
        app.startedActivityCount = (app.startedActivityCount - 1).coerceAtLeast(0)
        AppLogger.d(
            "RingApp",
            "activity stopped: name=${activity.localClassName}, count=${app.startedActivityCount}"
        )
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
