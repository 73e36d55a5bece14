/*
 * Shows progress while a project's sketch photo is sent for conversion, then downloads the
 * generated image and records it on the project. One effect runs the request, or a timed path when
 * there is no usable photo or failure is forced, and ends in onFail or onDone. A second effect
 * counts elapsed seconds. Both stop acting once the shared cancelled flag is set by the close icon
 * or the cancel text. The progress value is a fixed-length tween that runs independently of the
 * request, and it drives the ring, stage text, step rows and bottom bar, each drawn by StepRow or
 * inline drawing.
 */
package com.zentefen.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ZentefenProject
import com.zentefen.app.ZentefenStore
import com.zentefen.app.api.ApiClient
import com.zentefen.app.ui.components.FlexScroll
import com.zentefen.app.ui.components.HeaderIcon
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.ScreenTop
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.JBM
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.Vazir
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * project may be null, which sends the run down the timed path; willFail forces that path and
 * makes it end in onFail.
 */
@Composable
fun ProcessScreen(
    project: ZentefenProject?, willFail: Boolean = false,
    onClose: () -> Unit = {}, onFail: (String) -> Unit = {}, onDone: () -> Unit = {}
) {
    val c = LocalZentefenColors.current
    val context = LocalContext.current
    val inf = rememberInfiniteTransition(label = "proc")
    val cancelled = remember { mutableStateOf(false) }
    val online = remember { mutableStateOf(false) }

    // The timed path waits 2500 or 3700 ms, 100 ms longer than these tweens, so the bar reaches
    // its target before the callback fires.
    val duration = if (willFail) 2400 else 3600
    // The target stays 0 until the effect sets online, so the tween starts after the first
    // composition; in a normal run progress is 0.5 at 1800 ms, while a failing run stops at 0.68.
    val progress by animateFloatAsState(
        targetValue = if (online.value) (if (willFail) 0.68f else 1f) else 0f,
        animationSpec = tween(duration, easing = LinearEasing), label = "progress"
    )

    // Keyed on the project id, so a new id cancels the running coroutine and starts over.
    LaunchedEffect(project?.id) {
        online.value = true
        val photo = project?.let { ZentefenStore.photoFile(it) }
        if (photo == null || !photo.exists() || willFail) {
            delay(if (willFail) 2500 else 3700)
            // Checked after the wait so a run already cancelled through skip or close does not
            // report a second time.
            if (cancelled.value) return@LaunchedEffect
            if (willFail) onFail("تصویر برای پردازش نامعتبر است.") else onDone()
            return@LaunchedEffect
        }
        // The home screen's note goes with this sketch and is cleared.
        val result = ApiClient.convertSketch(photo, ProjectNote.consume(context))
        // Same check after the request returns: once cancelled, the result is dropped and nothing
        // is saved.
        if (cancelled.value) return@LaunchedEffect
        if (!result.ok || result.json == null) {
            // Message order: the result's own non-blank message, then a non-blank "message" field
            // in the JSON, then fixed text.
            onFail(result.message?.takeIf { it.isNotBlank() }
                ?: result.json?.optString("message")?.takeIf { it.isNotBlank() }
                ?: "خطا در پردازش هوش مصنوعی یا عدم موجودی اعتبار")
            return@LaunchedEffect
        }
        val generatedUrl = result.json.optString("generated_image")
        // A missing or empty generated_image field is treated as failure.
        if (generatedUrl.isBlank()) {
            onFail(result.message
                ?: "سرویس تولید تصویر موقتاً در دسترس نیست یا اعتبار کافی نیست.")
            return@LaunchedEffect
        }
        // project is non-null here because a null project took the timed path; the millisecond
        // timestamp keeps repeated runs from reusing a file name.
        val fileName = "res_${project!!.id}_${System.currentTimeMillis()}.png"
        val resultFile = File(ZentefenStore.photoDir, fileName)
        if (ApiClient.downloadImage(generatedUrl, resultFile)) {
            // The project is pointed at the new file only after the download succeeds, and onDone
            // follows 600 ms later.
            ZentefenStore.updateProjectResult(project.id, fileName)
            delay(600)
            onDone()
        } else onFail(result.message
            ?: "سرویس تولید تصویر موقتاً در دسترس نیست یا اعتبار کافی نیست.")
    }

    val elapsed = remember { mutableStateOf(0) }
    // Whole seconds come from wall-clock time rather than by counting ticks, so a 125000 ms gap
    // gives 125 even if a delay ran long.
    LaunchedEffect(project?.id) {
        val started = System.currentTimeMillis()
        while (!cancelled.value) {
            delay(1000)
            // Rechecked after the delay so a cancel during the wait leaves the last value in
            // place.
            if (cancelled.value) break
            elapsed.value = ((System.currentTimeMillis() - started) / 1000).toInt()
        }
    }

    // Cancels once; a failing run reports the cancellation, otherwise it finishes early
    val skip: () -> Unit = {
        if (!cancelled.value) {
            // Set before the callback so both effects drop any later onFail or onDone.
            cancelled.value = true
            if (willFail) onFail("پردازش لغو شد.") else onDone()
        }
    }

    // Rounded, e.g. 0.684 shows as 68.
    val percent = (progress * 100).roundToInt()
    // Cases are tried in order, so a failing run past 0.4 shows the failure text instead of the
    // normal stages.
    val stage = when {
        willFail && progress > 0.4f -> "تصویر خوانا نیست — تصویر دیگری انتخاب کنید"
        progress < 0.34f -> "لوله‌ها و اتصالات در حال تشخیص‌اند"
        progress < 0.9f -> "اتصال‌ها در حال برچسب‌گذاری‌اند"
        else -> "نمای ایزومتریک در حال ترسیم است"
    }
    val stageFailed = willFail && progress > 0.4f

    PhoneScreen(content = {
        ScreenTop("در حال ساخت", {
            // Closing also sets cancelled, so the effects do not call onFail or onDone after
            // onClose.
            HeaderIcon(ZentefenIcons.close) { cancelled.value = true; onClose() }
        })
        FlexScroll {
            val caption = TextStyle(fontSize = 11.sp, fontFamily = Vazir)
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // --- circular ring ---
                Box(Modifier.size(180.dp)) {
                    // Each arc is inset by half the stroke so the stroke stays inside the box:
                    // with 180 dp and a 10 dp stroke the arc is 170 dp wide at a 5 dp offset;
                    // startAngle -90 starts the progress arc at the top.
                    Canvas(Modifier.matchParentSize()) {
                        val sw = 10.dp.toPx()
                        val startAngle = -90f
                        // background ring
                        val ringDiameter = this.size.minDimension
                        drawArc(
                            color = c.accent.copy(alpha = 0.12f),
                            startAngle = 0f,
                            sweepAngle = 360f,
                            useCenter = false,
                            style = Stroke(width = sw, cap = StrokeCap.Round),
                            size = Size(ringDiameter - sw, ringDiameter - sw),
                            topLeft = Offset(sw / 2f, sw / 2f)
                        )
                        // progress arc
                        drawArc(
                            color = c.accent,
                            startAngle = startAngle,
                            sweepAngle = 360f * progress,
                            useCenter = false,
                            style = Stroke(width = sw, cap = StrokeCap.Round),
                            size = Size(ringDiameter - sw, ringDiameter - sw),
                            topLeft = Offset(sw / 2f, sw / 2f)
                        )
                    }
                    Column(Modifier.matchParentSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(percent.toString(), color = c.ink,
                                style = TextStyle(fontSize = 42.sp, fontWeight = FontWeight.W900,
                                    fontFamily = Vazir))
                        }
                        Text("% پیشرفت", color = c.muted, style = caption)
                        // After 120 elapsed seconds the hint switches to a different caption.
                        Text(if (elapsed.value >= 120) "دارد می‌رسد…" else "گاهی 1 تا 3 دقیقه زمان می‌برد",
                            color = c.muted, style = caption)
                    }
                }

                Spacer(Modifier.height(30.dp))
                Text(stage, color = c.ink,
                    style = TextStyle(fontSize = 14.5.sp, fontWeight = FontWeight.W800))
                Spacer(Modifier.height(5.dp))
                // Splits seconds into minutes and remainder, e.g. 125 gives 2 and 5.
                Text("زمان سپری‌شده: ${elapsed.value / 60} دقیقه و ${elapsed.value % 60} ثانیه",
                    color = c.muted, style = caption)

                Spacer(Modifier.height(20.dp))
                Column {
                    // Step 1 counts as done once progress passes 0.34.
                    StepRow("۱", "تشخیص نقشه", "انجام شد", showLine = true, done = progress > 0.34f)
                    // Step 2 is active in [0.34, 0.66) and done from 0.66.
                    val isStep2 = progress >= 0.34f && progress < 0.66f
                    StepRow("۲", "تفسیر نمادها", if (isStep2) "در حال اجرا" else "در انتظار", showLine = true, active = isStep2, done = progress >= 0.66f)
                    // Step 3 is active from 0.66 up to 0.82 in a failing run or 1 otherwise; a
                    // failing tween stops at 0.68, so in that run step 3 stays active.
                    val isStep3 = progress >= 0.66f && progress < if (stageFailed) 0.82f else 1f
                    val step3done = if (stageFailed) progress >= 0.82f else progress > 0.99f
                    StepRow("۳",
                        if (stageFailed) "تولید سه‌بعدی (لغوشده)" else "تولید سه‌بعدی",
                        if (isStep3) "در حال اجرا" else "در انتظار",
                        showLine = true, active = isStep3, done = step3done
                    )
                    // Step 4 becomes active only when step 3 is done, as when a normal run reaches
                    // 1, and is never marked done.
                    StepRow("۴", "بدهکاری (زودبه‌زود)", if (step3done) "در حال اجرا" else "در انتظار",
                        showLine = false, active = step3done, done = false
                    )
                }

                Spacer(Modifier.height(20.dp))
                // clickable comes before padding, so the 8 dp padding is part of the tap area.
                Text("انصراف", color = c.muted,
                    modifier = Modifier.clickable(onClick = skip).padding(8.dp),
                    style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.W700, fontFamily = Vazir))
            }
        }
        val shimmerX by inf.animateFloat(
            1.4f, -2.2f,
            infiniteRepeatable(tween(1700, easing = LinearEasing), RepeatMode.Restart), "shimmer"
        )
        // progress bar
        BoxWithConstraints(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(999.dp)).background(c.paper3)) {
            // scaleX grows the fill from the left edge because the origin is at x 0; progress 0.5
            // fills half the track.
            Box(
                Modifier.fillMaxHeight()
                    .graphicsLayer { scaleX = progress; transformOrigin = TransformOrigin(0f, 0f) }
                    .fillMaxWidth()
                    .background(c.accent)
            )
            // The shimmer moves from 1.4 to -2.2 times 70% of the width each 1700 ms; on a 400 px
            // track that is 392 px to -616 px, sweeping right to left and repeating.
            Box(
                Modifier.fillMaxHeight().fillMaxWidth()
                    .graphicsLayer { translationX = shimmerX * constraints.maxWidth * 0.7f }
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, Color(0x47ffffff), Color.Transparent)))
            )
        }
    })
}

/**
 * Draws one row of the step list: a numbered circle with a connector line, the title, and a status
 * at the far end.
 */
@Composable
internal fun StepRow(label: String, title: String, status: String,
                    showLine: Boolean, done: Boolean = false, active: Boolean = false) {
    val c = LocalZentefenColors.current
    Row(Modifier.fillMaxWidth().height(57.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.width(26.dp).fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            if (showLine) {
                // Drawn before the circle, so the circle covers its top end; the 25 dp offset
                // pushes it below this 57 dp row toward the next one.
                Box(Modifier.offset(y = 25.dp)
                    .width(1.dp).height(32.dp).background(c.line))
            }
            Box(
                Modifier.size(26.dp).clip(CircleShape)
                    .background(if (done || active) c.accent else c.paper3)
                    .drawBehind {
                        // The extra rounded shape is drawn, 2 dp lower, only for done or active
                        // steps.
                        if (done || active) {
                            drawRoundRect(
                                color = Color(0x800877ff),
                                topLeft = Offset(0f, 2.dp.toPx()),
                                size = Size(size.width, size.height),
                                cornerRadius = CornerRadius(13.dp.toPx())
                            )
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(label,
                    color = if (done || active) Color.White else c.ink,
                    style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.W400, fontFamily = JBM))
            }
        }
        Spacer(Modifier.width(10.dp))
        Text(title, color = c.ink,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.W700, fontFamily = Vazir))
        Spacer(Modifier.weight(1f))
        // Only the active step's status uses the accent color; the text is laid out left to right.
        Text(status,
            color = if (active) c.accent else c.muted,
            style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.W400, fontFamily = JBM, textDirection = TextDirection.Ltr))
    }
}
