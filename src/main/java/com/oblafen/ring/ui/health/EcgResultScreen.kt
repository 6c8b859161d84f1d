/*
 * Shows one saved ECG record. A LaunchedEffect keyed on localId hands the record, sample and
 * chart-image states to loadEcgRecord on the IO dispatcher, and the page recomposes as those
 * states change. The report area draws the samples with EcgReportCanvas, scaled so that its 1350
 * report dp fill the available width. It falls back to the stored chart image only when there are
 * no samples and an image exists. readStoredEcgReportSamples and decodeStoredEcgChart read a
 * waveform's JSON and an image under filesDir, turning read failures into an empty list or null.
 * Zoom and pan live in two states shared by the gesture handler and the chart's graphics layer.
 */
package com.oblafen.ring.ui.health

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * ECG 结果页：按 localId 读出保存的记录、波形和图表，显示诊断、心率、HRV、血压、时长和报告波形
 * （可双指缩放、拖动）；「重新测量」回到已复位的测量页。
 */
@Composable
fun EcgResultScreen(navController: NavHostController, localId: String) {
    // The application object must be a RingApp; the cast throws otherwise.
    val app = LocalContext.current.applicationContext as RingApp
    val colors = LocalRingColors.current
    val formatter = rememberAppTimeFormatter()
    // All three states start empty; until record is non-null, the content column stops right after
    // the top bar.
    val record = remember { mutableStateOf<EcgRecordEntity?>(null) }
    val samples = remember { mutableStateOf<List<Int>>(emptyList()) }
    val chartImage = remember { mutableStateOf<ImageBitmap?>(null) }
    // Zoom and offset are read both by the gesture callback and by the chart's graphics layer, so
    // a pinch or drag recorded by one is what the other draws.
    val zoom = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val transformState = rememberTransformableState(InlineChartTransform(zoom, offset))
    // Keyed on localId: a new id cancels the running load and starts another, and withContext
    // moves the load onto the IO dispatcher, off the main thread.
    LaunchedEffect(localId) {
        withContext(Dispatchers.IO) { loadEcgRecord(app, localId, record, samples, chartImage) }
    }

    Column(Modifier.fillMaxSize().background(colors.bgMain).verticalScroll(rememberScrollState())) {
        RingTopBar(title = stringResource(R.string.ecg_measure_title), onBack = { navController.popBackStack() })
        // return@Column leaves only the outer column's lambda, so while no record is loaded the
        // page is just the top bar; reading record.value here recomposes the page once it is set.
        val saved = record.value ?: return@Column
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
            Text(formatter.formatMonthDayTime(saved.startedAt), color = colors.textTertiary, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(8.dp))
            // Null diagnosis texts show as empty lines rather than as the word null.
            Text(saved.diagnosisTitle.orEmpty(), color = colors.textPrimary, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(6.dp))
            Text(saved.diagnosisDetail.orEmpty(), color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                EcgResultValue(stringResource(R.string.hr_measure_title), saved.heartRate?.toString() ?: "--", "bpm")
                EcgResultValue(stringResource(R.string.hrv_detail_title), saved.hrv?.toString() ?: "--", "ms")
                // Blood pressure shows only when both values are present, so 120 and 80 give
                // "120/80"; if either is missing the cell shows "--".
                EcgResultValue(
                    stringResource(R.string.bp_detail_title),
                    if (saved.systolic != null && saved.diastolic != null) "${saved.systolic}/${saved.diastolic}" else "--",
                    "mmHg",
                )
                // An empty label makes EcgResultValue print only the unit, so this cell shows the
                // duration over "s".
                EcgResultValue("", saved.durationSeconds.toString(), "s")
            }
            Spacer(Modifier.height(16.dp))
            // The report fits the width at 1x; pinching zooms it up to 4x and drags it around.
            BoxWithConstraints(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RingRadius.lg)
                    .clipToBounds()
                    .transformable(transformState),
            ) {
                val image = chartImage.value
                // The same layer modifier goes to either branch, so zoom and pan apply to the
                // canvas and to the image alike.
                val modifier = Modifier.graphicsLayer(InlineChartGraphicsLayer(zoom, offset))
                // The canvas is used whenever there are samples, and also when there is no image,
                // which draws an empty grid of one row since ecgReportRows(0) is 1; the stored
                // image is shown only for no samples and an existing image.
                if (samples.value.isNotEmpty() || image == null) {
                    // maxWidth.value / 1350 makes the 1350-dp-wide report exactly fill the box at
                    // zoom 1: a 337.5 dp box gives scale 0.25, and three rows then take (300 + 52)
                    // × 0.25 = 88 dp of height.
                    EcgReportCanvas(samples.value, ecgReportRows(samples.value.size), maxWidth.value / 1350f, modifier)
                } else {
                    Image(image, stringResource(R.string.ecg_result_chart_preview), modifier.fillMaxWidth())
                }
            }
            Spacer(Modifier.height(24.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .background(colors.accent, RoundedCornerShape(26.dp))
                    .clickable {
                        // The reset flag goes into the route; popUpTo with inclusive pops the
                        // existing measure entry and everything above it, this page included, when
                        // that entry is on the back stack, so back from the new measure page
                        // doesn't land here.
                        navController.navigate(Routes.EcgMeasure.createRoute(reset = true)) {
                            popUpTo(Routes.EcgMeasure.route) { inclusive = true }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.measure_action_retry), color = colors.bgMain)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun EcgResultValue(label: String, value: String, unit: String) {
    val colors = LocalRingColors.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
        // An empty label gives just the unit; otherwise the label is followed by the unit in
        // parentheses.
        Text(if (label.isEmpty()) unit else "$label ($unit)", color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
    }
}

/** Ten seconds (2,500 samples) a report row, one to six rows. */
internal fun ecgReportRows(sampleCount: Int): Int = ((sampleCount + 2_499) / 2_500).coerceIn(1, 6)

/**
 * The ECG report: 1350 dp wide and 100 dp per row plus a 52 dp margin, times [renderScale], on
 * 5 mm-style grid paper; the samples fill the rows in order, centred on their mean.
 */
@Composable
fun EcgReportCanvas(samples: List<Int>, rowCount: Int, renderScale: Float, modifier: Modifier = Modifier) {
    // Size grows linearly with renderScale: at 0.25 with two rows the canvas is 337.5 dp by (200 +
    // 52) × 0.25 = 63 dp, with 26 dp (scaled) above the first row and 26 below the last.
    val widthDp = 1350f * renderScale
    val heightDp = (rowCount * 100 + 52) * renderScale
    Canvas(modifier.size(widthDp.dp, heightDp.dp)) {
        // Grid lines are 5 dp apart, scaled like the report, and every fifth line counted from 0
        // at the left edge is darker (alpha 0.9 against 0.35); lines stay 1 px wide at any scale.
        val unit = 5.dp.toPx() * renderScale
        var x = 0f
        var line = 0
        while (x <= size.width) {
            drawLine(Color(0xFFF3B6B6).copy(alpha = if (line % 5 == 0) 0.9f else 0.35f), Offset(x, 0f), Offset(x, size.height), 1f)
            x += unit
            line++
        }
        var y = 0f
        // The counter restarts so the horizontal grid also begins with a dark line at the top
        // edge.
        line = 0
        while (y <= size.height) {
            drawLine(Color(0xFFF3B6B6).copy(alpha = if (line % 5 == 0) 0.9f else 0.35f), Offset(0f, y), Offset(size.width, y), 1f)
            y += unit
            line++
        }
        // With fewer than two samples only the grid is drawn; this also keeps maxOf off an empty
        // list, where it would throw.
        if (samples.size < 2) return@Canvas
        // Ceiling division gives at most rowCount chunks: 6,000 samples in 3 rows give 2,000 per
        // row, while 6,001 give 2,001 per row and a last row of 1,999.
        val perRow = (samples.size + rowCount - 1) / rowCount
        val mid = samples.average().toFloat()
        // The amplitude is the largest distance of any sample from the mean, at least 1 so a flat
        // trace doesn't divide by zero.
        val amplitude = samples.maxOf { kotlin.math.abs(it - mid) }.coerceAtLeast(1f)
        val rowHeight = 100.dp.toPx() * renderScale
        // Row centres sit 26 dp (scaled) below the top, plus one row height per row and half a
        // row: at scale 1, row 1 is centred 26 + 100 + 50 = 176 dp down.
        samples.chunked(perRow).forEachIndexed { row, chunk ->
            val centerY = 26.dp.toPx() * renderScale + row * rowHeight + rowHeight / 2f
            val path = Path()
            chunk.forEachIndexed { i, value ->
                val px = i * size.width / perRow
                // Each row spreads its chunk over the full width by index, so a shorter last row
                // stops short of the right edge; a sample at mean + amplitude is drawn 0.4 row
                // heights above the centre, and larger values go up because y grows downward.
                val py = centerY - (value - mid) / amplitude * rowHeight * 0.4f
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            // The trace stroke is 1.5 px and is not scaled.
            drawPath(path, Color.Black, style = Stroke(width = 1.5f))
        }
    }
}

/** Samples of a stored waveform: the JSON array of ints at [path] under filesDir; empty if unreadable. */
internal fun readStoredEcgReportSamples(filesDir: File, path: String): List<Int> = runCatching {
    // Any failure, whether a missing file, text that isn't a JSON array, or an element getInt
    // rejects, falls through runCatching to the empty list.
    val array = JSONArray(File(filesDir, path).readText())
    // Built by index, so the ints keep the array's order.
    List(array.length()) { array.getInt(it) }
}.getOrDefault(emptyList())

/** The stored chart image at [path] under filesDir, or null when it is missing. */
internal fun decodeStoredEcgChart(filesDir: File, path: String): ImageBitmap? =
    BitmapFactory.decodeFile(File(filesDir, path).absolutePath)?.asImageBitmap()
