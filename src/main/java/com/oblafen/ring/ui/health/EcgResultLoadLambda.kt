/*
 * Publishes a loaded ECG record, its samples and its decoded image into three Compose states, so
 * composables reading them recompose with the new data.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import kotlinx.coroutines.CoroutineScope

internal class EcgResultLoadLambda(
    private val loadedRecord: EcgRecordEntity,
    private val samples: List<Int>,
    private val loadedImage: ImageBitmap,
    private val recordState: MutableState<EcgRecordEntity>,
    private val samplesState: MutableState<List<Int>>,
    private val imageState: MutableState<ImageBitmap>,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The coroutine scope parameter is unused, and the block only assigns the three already-loaded
   * values in order: record, samples, then image.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    recordState.value = loadedRecord
    samplesState.value = samples
    imageState.value = loadedImage
  }
}
