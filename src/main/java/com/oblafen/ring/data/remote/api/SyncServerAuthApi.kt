/*
 * Describes the sync server's account and session calls as suspend Retrofit methods, from
 * anonymous guest sessions through email sign-in to token refresh and changes under the me path.
 * Each method becomes one HTTP request whose relative path is resolved against the client's base
 * URL. Results come back as a bare BaseResp, a DataResp envelope, or, for email login, a dedicated
 * response type.
 */
package com.oblafen.ring.data.remote.api

import com.oblafen.ring.data.remote.dto.BaseResp
import com.oblafen.ring.data.remote.dto.DataResp
import com.oblafen.ring.data.remote.dto.EmailAuthSessionData
import com.oblafen.ring.data.remote.dto.EmailBindReq
import com.oblafen.ring.data.remote.dto.EmailChangeReq
import com.oblafen.ring.data.remote.dto.EmailCodeData
import com.oblafen.ring.data.remote.dto.EmailCodeReq
import com.oblafen.ring.data.remote.dto.EmailLoginReq
import com.oblafen.ring.data.remote.dto.EmailLoginResp
import com.oblafen.ring.data.remote.dto.EmailRegisterReq
import com.oblafen.ring.data.remote.dto.GuestSessionData
import com.oblafen.ring.data.remote.dto.GuestSessionReq
import com.oblafen.ring.data.remote.dto.PasswordChangeReq
import com.oblafen.ring.data.remote.dto.PasswordResetReq
import com.oblafen.ring.data.remote.dto.RefreshTokenData
import com.oblafen.ring.data.remote.dto.RefreshTokenReq
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST

/**
 * 同步服务端登录相关接口（纯 Retrofit interface）。
 */
interface SyncServerAuthApi {

    @POST("auth/guest/sessions")
    suspend fun guestSession(@Body req: GuestSessionReq): DataResp<GuestSessionData>

    @POST("auth/email/codes")
    suspend fun sendEmailCode(@Body req: EmailCodeReq): DataResp<EmailCodeData>

    /**
     * Unlike its neighbours, this returns EmailLoginResp itself rather than a DataResp envelope,
     * so callers read its fields differently.
     */
    @POST("auth/email/login")
    suspend fun loginEmail(@Body req: EmailLoginReq): EmailLoginResp

    /**
     * Retrofit leaves the Idempotency-Key header out when the key is null, as it is by default, so
     * only callers that supply a key send one.
     */
    @POST("auth/email/register")
    suspend fun registerEmail(
        @Body req: EmailRegisterReq,
        @Header("Idempotency-Key") idempotencyKey: String? = null,
    ): DataResp<EmailAuthSessionData>

    @POST("auth/email/password/reset")
    suspend fun resetPassword(@Body req: PasswordResetReq): BaseResp

    @POST("auth/email/bind")
    suspend fun bindEmail(@Body req: EmailBindReq): DataResp<EmailAuthSessionData>

    @POST("auth/token/refresh")
    suspend fun refreshToken(@Body req: RefreshTokenReq): DataResp<RefreshTokenData>

    /**
     * Sends no body and takes no arguments, so it names no session or token itself.
     */
    @POST("auth/logout")
    suspend fun logout(): BaseResp

    @PATCH("me/password")
    suspend fun changePassword(@Body req: PasswordChangeReq): BaseResp

    @PATCH("me/email")
    suspend fun changeEmail(@Body req: EmailChangeReq): DataResp<EmailAuthSessionData>
}
