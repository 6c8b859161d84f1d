/*
 * A no-op function object: invoking it does nothing and returns Unit.
 */
package com.oblafen.ring.ui.health

private object BloodPressureIconEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
