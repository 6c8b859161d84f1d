/*
 * Turns app-level sport start, pause, resume and stop requests into ring client calls, each
 * passing the SDK sport type, display name and the attempt's session id. All four go through
 * execute, which wraps the command type and attempt in an envelope, runs the client call, and
 * pairs that envelope with the client's result.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.domain.sport.AppSportType

class RingBleSportDeviceCommanding(
    private val client: RingBleClient,
) : SportDeviceCommanding {
    override suspend fun startSport(sportType: AppSportType, attempt: SportCommandAttempt): SportCommandCompletion =
        execute(SportDeviceCommandType.START, attempt) { client.startSport(sportType.sdkSportType, sportType.displayName, attempt.sessionId) }

    override suspend fun pauseSport(sportType: AppSportType, attempt: SportCommandAttempt): SportCommandCompletion =
        execute(SportDeviceCommandType.PAUSE, attempt) { client.pauseSport(sportType.sdkSportType, sportType.displayName, attempt.sessionId) }

    override suspend fun resumeSport(sportType: AppSportType, attempt: SportCommandAttempt): SportCommandCompletion =
        execute(SportDeviceCommandType.RESUME, attempt) { client.resumeSport(sportType.sdkSportType, sportType.displayName, attempt.sessionId) }

    override suspend fun stopSport(sportType: AppSportType, attempt: SportCommandAttempt): SportCommandCompletion =
        execute(SportDeviceCommandType.STOP, attempt) { client.stopSport(sportType.sdkSportType, sportType.displayName, attempt.sessionId) }

    private suspend fun execute(
        commandType: SportDeviceCommandType,
        attempt: SportCommandAttempt,
        command: suspend () -> RingResult<Boolean>,
    ): SportCommandCompletion {
        // The envelope is built here so the completion names the exact command and attempt that
        // produced the result, which matchesSportCommandCallback later compares.
        val envelope = SportCommandEnvelope(commandType, attempt)
        val result = command()
        return SportCommandCompletion(envelope, result)
    }
}
