/*
 * Two-value choice passed to SportRepository.requestStop, which defaults to SAVE.
 */
package com.oblafen.ring.domain.repository

enum class SportStopCompletion {
    SAVE,
    DISCARD
}
