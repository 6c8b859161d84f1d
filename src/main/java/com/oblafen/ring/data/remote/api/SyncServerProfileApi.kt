/*
 * Declares the suspend Retrofit calls that act on the current account's own resource under the me
 * path. Log and avatar uploads return data inside DataResp, while profile, settings and state
 * updates return only BaseResp.
 */
package com.oblafen.ring.data.remote.api

import com.oblafen.ring.data.remote.dto.BaseResp
import com.oblafen.ring.data.remote.dto.DataResp
import com.oblafen.ring.data.remote.dto.UpdateAppStateReq
import com.oblafen.ring.data.remote.dto.UpdateHealthSettingsReq
import com.oblafen.ring.data.remote.dto.UpdateProfileReq
import com.oblafen.ring.data.remote.dto.UploadAvatarData
import com.oblafen.ring.data.remote.dto.UploadAvatarReq
import com.oblafen.ring.data.remote.dto.UploadLogsData
import com.oblafen.ring.data.remote.dto.UploadLogsReq
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT

interface SyncServerProfileApi {

    @POST("me/logs")
    suspend fun uploadLogs(@Body req: UploadLogsReq): DataResp<UploadLogsData>

    @PATCH("me")
    suspend fun updateProfile(@Body req: UpdateProfileReq): BaseResp

    @POST("me/avatar")
    suspend fun uploadAvatar(@Body req: UploadAvatarReq): DataResp<UploadAvatarData>

    @PUT("me/health-settings")
    suspend fun updateHealthSettings(@Body req: UpdateHealthSettingsReq): BaseResp

    @PUT("me/app-state")
    suspend fun updateAppState(@Body req: UpdateAppStateReq): BaseResp

    /**
     * Sends DELETE on me with no body or arguments, so nothing passed here chooses which account
     * is removed.
     */
    @DELETE("me")
    suspend fun deleteAccount(): BaseResp
}
