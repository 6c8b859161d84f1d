/*
 * Callable that returns the app date provider's isBeforeHourOfToday answer for hour 10, checked
 * fresh on each call.
 */
package com.oblafen.ring

internal class BeforeTenAmCheck(
    private val ringApp: RingApp,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return ringApp.appDateProvider.isBeforeHourOfToday(10)
    }
}
