/*
 * Declares one suspend Retrofit call that posts a version-check request and returns the server's
 * result inside a DataResp envelope.
 */
package com.oblafen.ring.data.remote.api

import com.oblafen.ring.data.remote.dto.CheckAppVersionData
import com.oblafen.ring.data.remote.dto.CheckAppVersionReq
import com.oblafen.ring.data.remote.dto.DataResp
import retrofit2.http.Body
import retrofit2.http.POST

interface SyncServerAppApi {
    @POST("app/version/check")
    suspend fun checkAppVersion(@Body req: CheckAppVersionReq): DataResp<CheckAppVersionData>
}
