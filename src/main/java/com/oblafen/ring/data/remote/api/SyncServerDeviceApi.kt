/*
 * Declares the suspend Retrofit calls that register a device with the sync server and then manage
 * it there. Binding and the authorization check post to fixed paths. Every later call names the
 * device by a serverDeviceId path segment and returns a bare BaseResp. Callers therefore need that
 * id before updating settings, choosing the auto-connect target, sending connection events or
 * uploading calibrations.
 */
package com.oblafen.ring.data.remote.api

import com.oblafen.ring.data.remote.dto.BaseResp
import com.oblafen.ring.data.remote.dto.BindDeviceData
import com.oblafen.ring.data.remote.dto.BindDeviceReq
import com.oblafen.ring.data.remote.dto.BloodPressureCalibrationReq
import com.oblafen.ring.data.remote.dto.BloodSugarCalibrationReq
import com.oblafen.ring.data.remote.dto.CheckDeviceMacData
import com.oblafen.ring.data.remote.dto.CheckDeviceMacReq
import com.oblafen.ring.data.remote.dto.DataResp
import com.oblafen.ring.data.remote.dto.SetAutoConnectReq
import com.oblafen.ring.data.remote.dto.UpdateDeviceReq
import com.oblafen.ring.data.remote.dto.UploadConnectionEventsReq
import retrofit2.http.Body
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface SyncServerDeviceApi {

    @POST("devices/bindings")
    suspend fun bindDevice(@Body req: BindDeviceReq): DataResp<BindDeviceData>

    @POST("devices/authorization/check")
    suspend fun checkDeviceMac(@Body req: CheckDeviceMacReq): DataResp<CheckDeviceMacData>

    @PATCH("devices/{serverDeviceId}")
    suspend fun updateDevice(
        @Path("serverDeviceId") serverDeviceId: String,
        @Body req: UpdateDeviceReq
    ): BaseResp

    @PUT("devices/{serverDeviceId}/auto-connect-target")
    suspend fun setAutoConnectTarget(
        @Path("serverDeviceId") serverDeviceId: String,
        @Body req: SetAutoConnectReq
    ): BaseResp

    @POST("devices/{serverDeviceId}/connection-events")
    suspend fun uploadConnectionEvents(
        @Path("serverDeviceId") serverDeviceId: String,
        @Body req: UploadConnectionEventsReq
    ): BaseResp

    @PUT("devices/{serverDeviceId}/calibrations/blood-pressure")
    suspend fun uploadBloodPressureCalibration(
        @Path("serverDeviceId") serverDeviceId: String,
        @Body req: BloodPressureCalibrationReq
    ): BaseResp

    /**
     * Retrofit fills both path values, and calType, a Long, is written as its decimal text.
     * Calibrations of different types for the same device therefore land on different paths.
     */
    @PUT("devices/{serverDeviceId}/calibrations/blood-sugar/{calType}")
    suspend fun uploadBloodSugarCalibration(
        @Path("serverDeviceId") serverDeviceId: String,
        @Path("calType") calType: Long,
        @Body req: BloodSugarCalibrationReq
    ): BaseResp
}
