/*
 * Shows a guide screen: a top bar with a back control and a title, then a scrollable card listing
 * the entries of guideSteps as collapsible rows. GuideScreen owns one expanded flag per entry and
 * gives each row its flag and a toggle lambda. GuideRow only draws the row and reports clicks.
 * Tapping a row flips its flag, which recomposes that row to show or hide its body with animation
 * and rotate its chevron. All colours come from LocalZentefenColors.
 */
package com.zentefen.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.ui.components.CardSurface
import com.zentefen.app.ui.components.ChevronLeft
import com.zentefen.app.ui.components.FlexScroll
import com.zentefen.app.ui.components.PhoneScreen
import com.zentefen.app.ui.components.ScreenTopCentered
import com.zentefen.app.ui.components.noRippleClick
import com.zentefen.app.ui.theme.LocalZentefenColors
import com.zentefen.app.ui.theme.vazir

/**
 * There are five entries: a warning entry first, then four numbered tips. Their order sets the
 * index used for the expanded flags, so the count must match the number of flags created in
 * GuideScreen.
 */
private val guideSteps = listOf(
    GuideStep("⚠️", "عکس حتماً افقی باشد!", "عکس کروکی باید به حالت افقی (Landscape) گرفته شود. عکس عمودی قابل پردازش نیست و رد می‌شود."),
    GuideStep("۱", "عکس افقی بگیرید", "گوشی را به حالت افقی بچرخانید. کل کروکی باید در کادر باشد."),
    GuideStep("۲", "وضوح عکس", "از نمای مستقیم با نور کافی بگیرید تا خطوط و متراژها خوانا باشند."),
    GuideStep("۳", "مشخصات", "محل کنتور گاز، نام فضاها (آشپزخانه، پکیج) و متراژها خودکار خوانده می‌شود."),
    GuideStep("۴", "قبل از ارسال بخوانید", "این راهنما را کامل مطالعه کنید تا نتیجه دقیق‌تری بگیرید."),
)

@Composable
fun GuideScreen(onBack: () -> Unit) {
    val c = LocalZentefenColors.current
    // There is one flag per guide entry, and all start expanded. The flags are indexed by the same
    // i as guideSteps, so the two lists must keep equal length or expanded[i] throws. A snapshot
    // state list makes each flag write recompose its readers. remember keeps the list across
    // recompositions but not across configuration changes.
    val expanded = remember { mutableStateListOf(true, true, true, true, true) }

    PhoneScreen {
        ScreenTopCentered(
            start = {
                Box(Modifier.size(36.dp).noRippleClick(onClick = onBack), contentAlignment = Alignment.Center) {
                    ChevronLeft(color = LocalZentefenColors.current.ink)
                }
            },
            center = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("راهنما", color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.W700)
                    Text("نکات قبل از ارسال", color = c.muted, fontSize = 10.sp)
                }
            },
        )
        Spacer(Modifier.height(18.dp))

        // The bottomPad value supplied by FlexScroll is added as bottom padding after the
        // horizontal padding, below all rows.
        FlexScroll { bottomPad ->
            Column(Modifier.padding(horizontal = 18.dp).padding(bottom = bottomPad)) {
                CardSurface(padding = 6) {
                    // The expression isLast is true only for the final index, so every row except
                    // the last draws a divider beneath it.
                    guideSteps.forEachIndexed { i, step ->
                        GuideRow(
                            step = step,
                            expanded = expanded[i],
                            onClick = { expanded[i] = !expanded[i] },
                            isLast = i == guideSteps.lastIndex,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun GuideRow(step: GuideStep, expanded: Boolean, onClick: () -> Unit, isLast: Boolean) {
    val c = LocalZentefenColors.current
    // The chevron sits at -90 degrees when the row is expanded and 0 when it is collapsed. Each
    // toggle animates the angle from its current value toward the new target.
    val chevAngle by animateFloatAsState(if (expanded) -90f else 0f, label = "chev")
    Column {
        // The whole row, at least 48dp tall, is the tap target that toggles its flag.
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .noRippleClick(onClick = onClick)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(20.dp).clip(CircleShape).background(c.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    step.n,
                    color = c.accent,
                    style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.W700, fontFamily = vazir),
                )
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the title and body all width left after the badge, spacers and
            // chevron box, so long text wraps inside this column.
            Column(Modifier.weight(1f)) {
                Text(
                    step.title,
                    color = c.ink,
                    style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.W700, fontFamily = vazir),
                )
                // Only the body is hidden when collapsed, so the title stays visible in both
                // states.
                AnimatedVisibility(visible = expanded) {
                    Text(
                        step.body,
                        modifier = Modifier.padding(top = 4.dp),
                        color = c.muted,
                        style = TextStyle(
                            fontSize = 11.sp,
                            fontWeight = FontWeight.W400,
                            fontFamily = vazir,
                            lineHeight = 17.sp,
                        ),
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(26.dp).rotate(chevAngle), contentAlignment = Alignment.Center) {
                ChevronLeft(color = c.muted)
            }
        }
        // A 1dp divider in the line colour separates consecutive rows inside the card.
        if (!isLast) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
        }
    }
}
