/*
 * Loads one stored ECG record by its local id and reads its waveform samples and chart image from
 * the app's files directory. It logs what was found, then writes the record, samples and image to
 * the caller's three states together.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import kotlinx.coroutines.withContext

internal suspend fun loadEcgRecord(
    app: RingApp,
    localId: String,
    record: MutableState<EcgRecordEntity?>,
    storedSamples: MutableState<List<Int>>,
    chartImage: MutableState<ImageBitmap?>
) {
    val saved = AppDatabase.getInstance(app).ecgRecordDao().getById(localId)
    // A missing record or waveform path gives an empty sample list, not null.
    val samples = saved?.waveformJsonPath
        ?.let { readStoredEcgReportSamples(app.filesDir, it) }
        .orEmpty()
    // Stays null when the record or its chart path is null.
    val image = saved?.chartImagePath
        ?.let { decodeStoredEcgChart(app.filesDir, it) }
    AppLogger.i(
        "EcgResultScreen",
        "ECG db load: localId=$localId hasRecord=${saved != null} samples=${samples.size} hasImage=${image != null} chart=${saved?.chartImagePath}"
    )
    // UI state is only written on the main dispatcher
    withContext(app.dispatcherProvider.main) {
        record.value = saved
        storedSamples.value = samples
        chartImage.value = image
    }
}
