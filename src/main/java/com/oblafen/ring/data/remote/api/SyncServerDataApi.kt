/*
 * Declares the suspend Retrofit calls that push locally collected health and sport readings to the
 * sync server. Each batch method posts one typed request to its own sync path and gets back a
 * DataResp wrapping BatchAckData, so every metric shares the same acknowledgement shape. ECG data
 * travels differently. One call posts the record and returns UploadEcgRecordData, and two more
 * calls post the waveform JSON and the chart image to paths keyed by a record id. Those two answer
 * only with BaseResp.
 */
package com.oblafen.ring.data.remote.api

import com.oblafen.ring.data.remote.dto.BaseResp
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.DataResp
import com.oblafen.ring.data.remote.dto.UploadActivityBatchReq
import com.oblafen.ring.data.remote.dto.UploadBloodLipidBatchReq
import com.oblafen.ring.data.remote.dto.UploadBloodOxygenBatchReq
import com.oblafen.ring.data.remote.dto.UploadBloodPressureBatchReq
import com.oblafen.ring.data.remote.dto.UploadBloodSugarBatchReq
import com.oblafen.ring.data.remote.dto.UploadDailyHealthAnalysisBatchReq
import com.oblafen.ring.data.remote.dto.UploadEcgImageReq
import com.oblafen.ring.data.remote.dto.UploadEcgJsonReq
import com.oblafen.ring.data.remote.dto.UploadEcgRecordData
import com.oblafen.ring.data.remote.dto.UploadEcgRecordReq
import com.oblafen.ring.data.remote.dto.UploadHealthAlertBatchReq
import com.oblafen.ring.data.remote.dto.UploadHeartRateBatchReq
import com.oblafen.ring.data.remote.dto.UploadHrvBatchReq
import com.oblafen.ring.data.remote.dto.UploadPressureBatchReq
import com.oblafen.ring.data.remote.dto.UploadSleepBatchReq
import com.oblafen.ring.data.remote.dto.UploadSportRealtimeBatchReq
import com.oblafen.ring.data.remote.dto.UploadSportSessionBatchReq
import com.oblafen.ring.data.remote.dto.UploadTemperatureBatchReq
import com.oblafen.ring.data.remote.dto.UploadUricAcidBatchReq
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface SyncServerDataApi {

    /**
     * Every batch method below follows this shape, so adding a metric needs a new request type and
     * path but keeps the same BatchAckData reply.
     */
    @POST("sync/heart-rate/batches")
    suspend fun uploadHeartRateBatch(@Body req: UploadHeartRateBatchReq): DataResp<BatchAckData>

    @POST("sync/hrv/batches")
    suspend fun uploadHrvBatch(@Body req: UploadHrvBatchReq): DataResp<BatchAckData>

    @POST("sync/uric-acid/batches")
    suspend fun uploadUricAcidBatch(@Body req: UploadUricAcidBatchReq): DataResp<BatchAckData>

    @POST("sync/blood-lipid/batches")
    suspend fun uploadBloodLipidBatch(@Body req: UploadBloodLipidBatchReq): DataResp<BatchAckData>

    @POST("sync/blood-sugar/batches")
    suspend fun uploadBloodSugarBatch(@Body req: UploadBloodSugarBatchReq): DataResp<BatchAckData>

    @POST("sync/pressure/batches")
    suspend fun uploadPressureBatch(@Body req: UploadPressureBatchReq): DataResp<BatchAckData>

    @POST("sync/blood-pressure/batches")
    suspend fun uploadBloodPressureBatch(@Body req: UploadBloodPressureBatchReq): DataResp<BatchAckData>

    @POST("sync/activity/batches")
    suspend fun uploadActivityBatch(@Body req: UploadActivityBatchReq): DataResp<BatchAckData>

    @POST("sync/sleep/batches")
    suspend fun uploadSleepBatch(@Body req: UploadSleepBatchReq): DataResp<BatchAckData>

    @POST("sync/temperature/batches")
    suspend fun uploadTemperatureBatch(@Body req: UploadTemperatureBatchReq): DataResp<BatchAckData>

    @POST("sync/blood-oxygen/batches")
    suspend fun uploadBloodOxygenBatch(@Body req: UploadBloodOxygenBatchReq): DataResp<BatchAckData>

    @POST("sync/health-alert/batches")
    suspend fun uploadHealthAlertBatch(@Body req: UploadHealthAlertBatchReq): DataResp<BatchAckData>

    @POST("sync/daily-health-analysis/batches")
    suspend fun uploadDailyHealthAnalysisBatch(@Body req: UploadDailyHealthAnalysisBatchReq): DataResp<BatchAckData>

    @POST("sync/sport-session/batches")
    suspend fun uploadSportSessionBatch(@Body req: UploadSportSessionBatchReq): DataResp<BatchAckData>

    @POST("sync/sport-realtime-sample/batches")
    suspend fun uploadSportRealtimeBatch(@Body req: UploadSportRealtimeBatchReq): DataResp<BatchAckData>

    /**
     * This is the only ECG call that returns a data payload; the waveform and image calls that
     * follow return a bare BaseResp.
     */
    @POST("sync/ecg/records")
    suspend fun uploadEcgRecord(@Body req: UploadEcgRecordReq): DataResp<UploadEcgRecordData>

    /**
     * Retrofit URL-encodes the given id and substitutes it for the serverRecordId segment. The
     * target record is therefore chosen by the path, while the body carries the UploadEcgJsonReq.
     */
    @POST("sync/ecg/{serverRecordId}/waveform-json")
    suspend fun uploadEcgJson(
        @Path("serverRecordId") serverRecordId: String,
        @Body req: UploadEcgJsonReq
    ): BaseResp

    /**
     * This call is addressed the same way as the waveform call. The two are separate requests, so
     * for one record either may succeed while the other fails.
     */
    @POST("sync/ecg/{serverRecordId}/chart-image")
    suspend fun uploadEcgImage(
        @Path("serverRecordId") serverRecordId: String,
        @Body req: UploadEcgImageReq
    ): BaseResp
}
