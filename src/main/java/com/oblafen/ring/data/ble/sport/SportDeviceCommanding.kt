/*
 * Declares per-command sport calls that take a sport type and attempt and return a completion,
 * plus a check tying a completion to the current command.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.domain.sport.AppSportType

interface SportDeviceCommanding {
    suspend fun startSport(sportType: AppSportType, attempt: SportCommandAttempt): SportCommandCompletion
    suspend fun pauseSport(sportType: AppSportType, attempt: SportCommandAttempt): SportCommandCompletion
    suspend fun resumeSport(sportType: AppSportType, attempt: SportCommandAttempt): SportCommandCompletion
    suspend fun stopSport(sportType: AppSportType, attempt: SportCommandAttempt): SportCommandCompletion
}

/**
 * True only when type and every attempt field are equal; a null current never matches.
 */
fun matchesSportCommandCallback(
    current: SportCommandEnvelope?,
    completion: SportCommandCompletion,
): Boolean = current == completion.command
