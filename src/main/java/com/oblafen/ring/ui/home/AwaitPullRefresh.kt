/*
 * Reads one pointer gesture from its first down until release. Downward drags made while the
 * content is at scroll position zero become a pull offset held in shared mutable state. The
 * caller's refreshing flag blocks arming and decides whether the offset resets on release. Events
 * are left unconsumed, so other handlers still receive them.
 */
package com.oblafen.ring.ui.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.oblafen.ring.core.logging.AppLogger
import kotlin.math.max

/**
 * Tracks a raw pointer drag at the top of the scroll content and drives the pull-to-refresh
 * offset, invoking [onRefresh] when released past [refreshTriggerPx].
 */
private suspend fun AwaitPointerEventScope.awaitPullRefresh(
    scrollState: ScrollState,
    pullStartSlopPx: Float,
    maxPullDistancePx: Float,
    refreshTriggerPx: Float,
    onRefresh: () -> Unit,
    isRefresh: State<Boolean>,
    pullOffset: MutableFloatState
) {
    // requireUnconsumed = false lets the gesture start even when a child has already consumed the
    // down.
    val down = awaitFirstDown(requireUnconsumed = false)
    AppLogger.d(
        "HomeScreen",
        "home pull refresh pointer down: scroll=${scrollState.value}, refreshing=${isRefresh.value}, positionY=${down.position.y.toInt()}"
    )
    var dragDistance = 0f
    var isTrackingPull = false
    var hasPulled = false
    var lastPullStep = -1
    // The Initial pass sees each event before descendants handle it, and no change is consumed
    // here.
    var pointerEvent = awaitPointerEvent(PointerEventPass.Initial)
    while (true) {
        // If the first finger is gone, the loop follows whichever pointer remains so the gesture
        // continues.
        val tracked = pointerEvent.changes.firstOrNull { it.id == down.id }
            ?: pointerEvent.changes.firstOrNull()
        if (tracked == null || !tracked.pressed) {
            val trackedWasPulling = isTrackingPull
            if (trackedWasPulling) {
                AppLogger.d(
                    "HomeScreen",
                    "home pull refresh release raw pointer: pull=${pullOffset.floatValue.toInt()}px, trigger=${refreshTriggerPx.toInt()}px, refreshing=${isRefresh.value}"
                )
            }
            // A refresh fires only if this gesture armed a pull and the offset reached the
            // trigger; with trigger 120, offset 130 and no refresh running, onRefresh runs.
            if (trackedWasPulling &&
                pullOffset.floatValue >= refreshTriggerPx &&
                !isRefresh.value
            ) {
                AppLogger.i("HomeScreen", "home pull refresh trigger: source=rawPointer")
                onRefresh()
            }
            // While a refresh is running, the offset is kept so the indicator stays visible.
            if (!isRefresh.value) {
                pullOffset.floatValue = 0f
            }
            break
        }
        val dy = tracked.position.y - tracked.previousPosition.y
        if (!isRefresh.value && scrollState.value == 0 && dy > 0f) {
            if (!isTrackingPull) {
                AppLogger.d("HomeScreen", "home pull refresh armed by raw pointer")
            }
            isTrackingPull = true
            // The first pullStartSlopPx of drag is absorbed: with slop 10 and max 100,
            // dragDistance 5 plus dy 20 gives 25, so the pull goes from 0 to 15.
            val previousPull = (dragDistance - pullStartSlopPx).coerceIn(0f, maxPullDistancePx)
            // Capping at max plus slop means pulling past the limit stores no extra distance that
            // would later have to be undone.
            dragDistance = (dragDistance + dy).coerceAtMost(maxPullDistancePx + pullStartSlopPx)
            val currentPull = (dragDistance - pullStartSlopPx).coerceIn(0f, maxPullDistancePx)
            if (currentPull > previousPull) {
                pullOffset.floatValue = max(pullOffset.floatValue, currentPull)
                // Logs once per quarter of the trigger distance: a pull of 60 with a trigger of
                // 120 gives step 2.
                val step = (currentPull / refreshTriggerPx * 4f).toInt()
                if (step != lastPullStep) {
                    AppLogger.d(
                        "HomeScreen",
                        "home pull refresh drag raw pointer: pull=${currentPull.toInt()}px, trigger=${refreshTriggerPx.toInt()}px"
                    )
                    lastPullStep = step
                }
                hasPulled = true
            }
        } else if (dy < 0f && hasPulled) {
            // Upward drags shrink the offset but never below zero; at zero, tracking resets and
            // the slop must be crossed again.
            val consumed = dy.coerceAtLeast(-pullOffset.floatValue)
            pullOffset.floatValue += consumed
            if (pullOffset.floatValue <= 0f) {
                isTrackingPull = false
                hasPulled = false
                dragDistance = 0f
            }
        }
        pointerEvent = awaitPointerEvent(PointerEventPass.Initial)
    }
}
