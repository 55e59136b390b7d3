/*
 * Draws a half-circle speed gauge for readings from 0 to 300, with an animated needle and a text
 * readout placed over its lower part. The input is cleaned up first, and the needle then moves
 * smoothly toward it over 800 ms. The Canvas paints its layers in a fixed order: frame, green
 * track, ticks and numbers, needle, then pivot. Each layer covers the ones painted before it. A
 * Column inside the same Box sits over the bottom centre and shows the number, the unit and the
 * label.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * The big number shows safeValue, not animatedValue. So the text jumps straight to the new reading
 * while the needle is still sweeping toward it. A NaN or infinite value shows as 0.0, and a value
 * above 300 shows as 300.0.
 */
@Composable
fun SpeedGaugeView(value: Float, label: String, ping: Int, jitter: Int) {

    // Если value = NaN или Infinity, приравниваем к 0, иначе ограничиваем 0..300
    val safeValue = if (value.isNaN() || value.isInfinite()) 0f else value.coerceIn(0f, 300f)

    // Анимация стрелки
    val animatedValue by animateFloatAsState(
        targetValue = safeValue,
        animationSpec = tween(durationMillis = 800),
        label = "NeedleAnimation"
    )

    // Цвет трека и кончика стрелки
    val colorPureGreen = Color(0xFF00FF00)

    // The measurer is remembered across recompositions, so each draw pass can measure the tick
    // numbers without building a new one.
    val textMeasurer = rememberTextMeasurer()

    // Height is fixed at 220dp and 16dp padding sits inside it, so the Canvas fills what is left.
    Box(modifier = Modifier.fillMaxWidth().height(220.dp).padding(16.dp), contentAlignment = Alignment.TopCenter) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height
            val centerX = width / 2f
            // Canvas angles start at 3 o'clock and go clockwise, with y pointing down. So 180° is
            // the left side, 270° is the top, and a 180° sweep ends on the right. The centre sits
            // at 85% of the height so the upper half-circle fits above it.
            val centerY = height * 0.85f
            val startAngle = 180f
            val sweepAngle = 180f
            // The radius comes from the width only, at 48%.
            val outerRadius = width * 0.48f

            // The scale sits 6% inside the frame radius, so the frame shows as a rim around it.
            val gaugeRadius = outerRadius * 0.94f

            // РАМКА (3D)
            drawArc(color = Color.Black.copy(alpha = 0.5f), startAngle = startAngle, sweepAngle = sweepAngle, useCenter = true, topLeft = Offset(centerX - outerRadius, centerY - outerRadius), size = Size(outerRadius * 2f, outerRadius * 2f))
            // The gradient runs from the frame's top-left corner to its right edge at centre
            // height. This gives the filled half-disc a shaded metal look over the translucent
            // black one drawn just before.
            val frameBrush = Brush.linearGradient(colors = listOf(Color(0xFF333333), Color(0xFFAAAAAA), Color(0xFF222222)), start = Offset(centerX - outerRadius, centerY - outerRadius), end = Offset(centerX + outerRadius, centerY))
            drawArc(brush = frameBrush, startAngle = startAngle, sweepAngle = sweepAngle, useCenter = true, topLeft = Offset(centerX - outerRadius, centerY - outerRadius), size = Size(outerRadius * 2f, outerRadius * 2f))
            drawArc(color = Color.White.copy(alpha = 0.3f), startAngle = startAngle, sweepAngle = sweepAngle, useCenter = false, topLeft = Offset(centerX - outerRadius, centerY - outerRadius), size = Size(outerRadius * 2f, outerRadius * 2f), style = Stroke(width = outerRadius * 0.08f))

            // ЗЕЛЕНЫЙ ТРЕК
            val strokeWidth = gaugeRadius * 0.05f
            // The stroke is centred on gaugeRadius, so half of its width falls outside this rect
            // and half inside.
            val arcRect = Rect(centerX - gaugeRadius, centerY - gaugeRadius, centerX + gaugeRadius, centerY + gaugeRadius)
            drawArc(color = colorPureGreen, startAngle = startAngle, sweepAngle = sweepAngle, useCenter = false, topLeft = arcRect.topLeft, size = arcRect.size, style = Stroke(width = strokeWidth))

            // --- ШКАЛА (ДЕЛЕНИЯ + ЦИФРЫ + ПОДДЕЛЕНИЯ) ---
            val tickMajorLength = gaugeRadius * 0.08f
            // Major ticks stick out 8% beyond the track.
            val tickMajorOuter = gaugeRadius + tickMajorLength

            // Major ticks reach 5% inside the track and minor ones only 2%. Both end at
            // tickMajorOuter, so the major ticks come out longer toward the centre.
            val tickMajorInner = gaugeRadius - (gaugeRadius * 0.05f)
            val tickMinorInner = gaugeRadius - (gaugeRadius * 0.02f)

            // The numbers sit at 82% of the radius, inside the tick ring.
            val textRadius = gaugeRadius - (gaugeRadius * 0.18f)

            val majorSteps = 6
            val minorStepsPerMajor = 5
            val maxVal = 300

            // The range is inclusive, so i = 0..6 gives 7 major ticks at 180°, 210°, … 360°,
            // labelled 0, 50, … 300.
            for (i in 0..majorSteps) {
                val angle = startAngle + (i.toFloat() / majorSteps) * sweepAngle
                val angleRad = Math.toRadians(angle.toDouble())
                val cosA = cos(angleRad).toFloat()
                val sinA = sin(angleRad).toFloat()

                // 1. БОЛЬШОЕ ДЕЛЕНИЕ (Белое)
                drawLine(
                    color = Color.White,
                    start = Offset(centerX + tickMajorInner * cosA, centerY + tickMajorInner * sinA),
                    end = Offset(centerX + tickMajorOuter * cosA, centerY + tickMajorOuter * sinA),
                    strokeWidth = 2.dp.toPx()
                )

                // 2. ПОДДЕЛЕНИЯ (Минорные, короткие)
                if (i < majorSteps) {
                    // Each 30° gap gets 4 minor ticks, spaced 6° apart. For i = 1 they fall at
                    // 216°, 222°, 228° and 234°. The i < majorSteps guard stops minor ticks from
                    // being drawn past 360°.
                    for (j in 1 until minorStepsPerMajor) {
                        val angleMin = angle + (j.toFloat() / minorStepsPerMajor) * (sweepAngle / majorSteps)
                        val angleMinRad = Math.toRadians(angleMin.toDouble())

                        drawLine(
                            color = Color.White.copy(alpha = 0.7f), // Полупрозрачный белый
                            start = Offset(centerX + tickMinorInner * cos(angleMinRad).toFloat(), centerY + tickMinorInner * sin(angleMinRad).toFloat()),
                            end = Offset(centerX + tickMajorOuter * cos(angleMinRad).toFloat(), centerY + tickMajorOuter * sin(angleMinRad).toFloat()),
                            strokeWidth = 1.dp.toPx()
                        )
                    }
                }

                // 3. ЦИФРЫ
                val numberVal = (i * (maxVal / majorSteps))
                // Integer division gives 300 / 6 = 50, so the labels are i * 50.
                val valStr = numberVal.toString()
                val textLayoutResult = textMeasurer.measure(text = valStr, style = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold))

                // Subtracting half the measured size centres the text on its point on the circle,
                // rather than anchoring it by its top-left corner.
                val textX = centerX + textRadius * cosA - textLayoutResult.size.width / 2
                val textY = centerY + textRadius * sinA - textLayoutResult.size.height / 2

                drawText(textLayoutResult = textLayoutResult, topLeft = Offset(textX, textY))
            }

            // СТРЕЛКА
            val progressRatio = (animatedValue / maxVal)
            // Worked example: an animated value of 150 gives a ratio of 0.5 and an angle of 270°,
            // so the needle points straight up. A value of 300 gives 360°, pointing right.
            val currentAngle = startAngle + (progressRatio * sweepAngle)
            val angleRad = Math.toRadians(currentAngle.toDouble())

            // At 95% of the radius, the needle tip stops just inside the green track.
            val needleLength = gaugeRadius * 0.95f
            val endX = centerX + needleLength * cos(angleRad).toFloat()
            // The shadow drawn next ends 4px further right and down than this tip. It is painted
            // before the white body so the body covers most of it.
            val endY = centerY + needleLength * sin(angleRad).toFloat()

            // Тень стрелки
            drawLine(color = Color.Black.copy(alpha = 0.3f), start = Offset(centerX, centerY), end = Offset(endX + 4f, endY + 4f), strokeWidth = gaugeRadius * 0.05f, cap = StrokeCap.Round)

            // Тело стрелки
            drawLine(color = Color.White, start = Offset(centerX, centerY), end = Offset(endX, endY), strokeWidth = gaugeRadius * 0.03f, cap = StrokeCap.Round)

            // Цветной кончик
            val coloredTipStartX = centerX + (needleLength * 0.7f) * cos(angleRad).toFloat()
            // The coloured tip covers the outer 30% of the needle length. It is drawn over the
            // white body.
            val coloredTipStartY = centerY + (needleLength * 0.7f) * sin(angleRad).toFloat()
            drawLine(color = colorPureGreen, start = Offset(coloredTipStartX, coloredTipStartY), end = Offset(endX, endY), strokeWidth = gaugeRadius * 0.02f, cap = StrokeCap.Round)

            // Центр стрелки
            val pivotRadius = gaugeRadius * 0.075f
            // The gradient centre sits 10px above the pivot, which lights the top of the cap. The
            // cap is a half-disc using the same start and sweep as the gauge. It is painted last
            // so it hides the needle base.
            val pivotBrush = Brush.radialGradient(colors = listOf(Color.White, Color(0xFF444444)), center = Offset(centerX, centerY - 10f))
            drawArc(brush = pivotBrush, startAngle = startAngle, sweepAngle = sweepAngle, useCenter = true, topLeft = Offset(centerX - pivotRadius, centerY - pivotRadius), size = Size(pivotRadius * 2f, pivotRadius * 2f))
        }

        // ТЕКСТ (ЦИФРА СКОРОСТИ + ПОДПИСЬ)
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).offset(y = (-40).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // БОЛЬШАЯ ЦИФРА
            Text(
                text = String.format(LocalConfiguration.current.locales[0], "%.1f", safeValue),
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )

            // ЕДИНИЦЫ ИЗМЕРЕНИЯ (отдельно, под цифрой)
            Text(
                text = "Mb/s",
                color = Color.Cyan,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )

            // This spacer separates the unit line from the label. The label is upper-cased with
            // Locale.ROOT, so its casing does not depend on the device language. The number above
            // it, by contrast, takes its decimal separator from the first configured locale.
            Spacer(modifier = Modifier.height(4.dp))

            // ПОДПИСЬ
            Text(
                text = label.uppercase(Locale.ROOT),
                modifier = Modifier.width(180.dp),
                color = Color.Gray,
                fontSize = 9.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 10.sp
            )
        }
    }
}
