/*
 * Supplies the package-internal default sample count, which is fixed at 30.
 */
package com.oblafen.ring.data.repository

internal fun defaultSampleLimit(): Int = 30
