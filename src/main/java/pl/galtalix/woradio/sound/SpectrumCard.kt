/*
 * Draws a card that overlays live spectrum bars from SpectrumBus with an equalizer curve built
 * from the curve list. Incoming frames count only while the bus reports the card visible and the
 * frame is recent. Each band's level and peak are animated toward the frame values, or toward zero
 * once the feed goes stale. The Canvas then stacks lit cells per band and traces the curve, and
 * three labels plus an optional notice sit below.
 */
package pl.galtalix.woradio.sound

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.floor
import kotlin.math.max

@Composable
fun SpectrumCard(curve: List<Int>, presetName: String) {
    val raw by SpectrumBus.frames.collectAsState()
    val active by SpectrumBus.visibleState.collectAsState()
    // Feed is dropped when hidden or stalled so bars cannot freeze as stale energy.
    var fresh by remember { mutableStateOf(false) }
    // Keying on atNanos restarts the effect for every new frame, which cancels the pending delay.
    // So fresh turns false only after 350 ms pass with no newer frame, or at once when visibility
    // drops.
    LaunchedEffect(raw.atNanos, active) {
        // A frame already older than 350 ms when it arrives never counts as fresh, and atNanos of
        // 0 or less means no frame has been stamped yet.
        fresh = active && raw.atNanos > 0L && System.nanoTime() - raw.atNanos < 350_000_000L
        if (fresh) {
            delay(350)
            fresh = false
        }
    }
    // One animated state per band. Levels follow quickly over 120 ms, while peaks use 240 ms, so
    // peak markers trail the bars.
    val bars = List(SpectrumMath.BANDS) { i ->
        animateFloatAsState(
            targetValue = if (fresh) raw.levels[i] else 0f,
            animationSpec = tween(120), label = "band$i",
        )
    }
    val peaks = List(SpectrumMath.BANDS) { i ->
        animateFloatAsState(
            targetValue = if (fresh) raw.peaks[i] else 0f,
            animationSpec = tween(240), label = "peak$i",
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(Color(0xFF101D2B), RoundedCornerShape(16.dp))
            .padding(12.dp),
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(122.dp)
                .semantics { contentDescription = "Widmo dźwięku i krzywa korektora: $presetName" },
        ) {
            val bandCount = SpectrumMath.BANDS
            val rowCount = 18
            val cellW = size.width / bandCount
            // The height is split into rowCount + 1 rows. The spare top row keeps room for a peak
            // marker at full scale: peakRow 18 gives top = height − 19·cellH = 0.
            val cellH = size.height / (rowCount + 1)
            // Gaps scale with the cell size but never shrink below 2 dp horizontally or 1 dp
            // vertically.
            val gapX = max(2.dp.toPx(), cellW * 0.16f)
            val gapY = max(1.dp.toPx(), cellH * 0.20f)

            for (band in 0 until bandCount) {
                // t runs from 0 at the first band to 1 at the last and sets each band's place in
                // the colour gradient.
                val t = band.toFloat() / (bandCount - 1)
                val color = lerp(Color(0xFF10E3C4), Color(0xFF2479FF), t)
                val level = bars[band].value
                // Example: a level of 0.5 lights floor(9.0) = 9 of 18 cells. Levels above 1 are
                // capped at 18 and negative levels at 0.
                val litRows = floor(level * rowCount).toInt().coerceIn(0, rowCount)
                for (row in 0 until rowCount) {
                    val on = row < litRows
                    drawRect(
                        color = if (on) color else color.copy(alpha = 0.055f),
                        topLeft = Offset(band * cellW, size.height - (row + 1) * cellH),
                        size = Size((cellW - gapX).coerceAtLeast(1f), (cellH - gapY).coerceAtLeast(1f)),
                    )
                }
                // The marker sits at row index peakRow, one cell above the top lit cell when the
                // peak equals the level. A peak that floors to 0 draws no marker.
                val peakRow = floor(peaks[band].value * rowCount)
                    .toInt()
                    .coerceIn(0, rowCount)
                if (peakRow > 0) {
                    drawRect(
                        color = color.copy(alpha = 0.90f),
                        topLeft = Offset(band * cellW, size.height - (peakRow + 1) * cellH),
                        size = Size((cellW - gapX).coerceAtLeast(1f), (cellH - gapY).coerceAtLeast(1f)),
                    )
                }
            }

            // Krzywa korektora: 24 punkty rozlozone logarytmicznie od 40 Hz
            val baseline = size.height * 0.54f
            val amplitude = size.height * 0.34f
            drawLine(
                color = Color(0xFF8195AB).copy(alpha = 0.30f),
                start = Offset(0f, baseline),
                end = Offset(size.width, baseline),
                strokeWidth = 1.dp.toPx(),
            )
            val path = Path()
            for (band in 0 until bandCount) {
                // Band centres are spaced geometrically from 40 Hz by a factor of up to 400. A
                // band whose centre is halfway across maps to 40·√400 = 800 Hz, and the last band
                // stays just under 16000 Hz.
                val hz = (40.0 * Math.pow(400.0, ((band + 0.5) / bandCount))).toInt()
                val gain = SoundCurve.atFrequency(curve, hz)
                // A gain of +600 lifts the point one full amplitude above the baseline, to 0.20 of
                // the height. A gain of −600 drops it to 0.88 of the height, and larger gains go
                // past these marks.
                val y = baseline - (gain / 600f) * amplitude
                // Each curve point sits at the horizontal centre of its bar column.
                val x = cellW * (band + 0.5f)
                if (band == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // Dark halo under the bright curve line.
            drawPath(
                path,
                color = Color(0xFF071725).copy(alpha = 0.85f),
                style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // The bright line is drawn after the wider dark stroke, so the dark stroke shows only
            // as an edge around it.
            drawPath(
                path,
                Color(0xFFFFD57A),
                style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // SpaceBetween pins the first label left, the second centred and the third right,
            // under the whole frequency span.
            listOf("BAS", "ŚRODEK", "WYSOKIE").forEach {
                Text(it, color = Color(0xFF91A9BE), style = MaterialTheme.typography.labelSmall)
            }
        }
        // This notice depends only on the supported flag of the latest frame, not on whether that
        // frame is fresh.
        if (!raw.supported) {
            Text(
                text = "Wizualizacja niedostępna dla tego formatu.",
                color = Color(0xFFB1C5D7),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
