/*
 * Renders the credits screen body inside a column: a balance card, error notices, the list of
 * credit packs with a pay button, and the user's order history. All state comes from MutableState
 * holders owned by the caller. The screen writes only `selectedPackcd` itself and hands the
 * holders to `buyCredits` when the user pays. Reading `.value` inside the composable makes each
 * section recompose when its holder changes. Each section checks its error first, then shows
 * skeletons while loading with nothing loaded yet, then the content or an empty row.
 */
package com.zentefen.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentefen.app.digits
import com.zentefen.app.ui.components.GlassSurface
import com.zentefen.app.ui.components.PrimaryButton
import com.zentefen.app.ui.components.SkeletonBalanceCard
import com.zentefen.app.ui.components.SkeletonOrderRow
import com.zentefen.app.ui.components.SkeletonPackCard
import com.zentefen.app.ui.icons.ZentefenIcons
import com.zentefen.app.ui.theme.ZentefenColors
import com.zentefen.app.ui.theme.vazir
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the holders rather than plain values, so tap handlers and `buyCredits` can write to them
 * and the caller sees the changes.
 */
internal class CreditsScreenColumnContent(
    private val c: ZentefenColors,
    private val context: Context,
    private val scope: CoroutineScope,
    private val balance: MutableState<Int?>,
    private val profileError: MutableState<String?>,
    private val actionError: MutableState<String?>,
    private val packsError: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val packs: MutableState<List<CreditPack>>,
    private val selectedPackcd: MutableState<String?>,
    private val busyPack: MutableState<String?>,
    private val orders: MutableState<List<CreditOrder>>,
    private val ordersError: MutableState<String?>
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from a column's content with
     * this instance in scope as a receiver.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The skeleton shows only until either a balance or a profile error arrives. If there is
        // an error but no balance, the real card is still drawn, and it receives both holders.
        if (balance.value == null && profileError.value == null) {
            SkeletonBalanceCard()
        } else {
            GlassSurface(Modifier.fillMaxWidth(), radius = 20.dp) { CreditsScreenBalanceContent(c, balance, profileError) }
        }
        actionError.value?.let { Spacer(Modifier.height(10.dp)); ProfileNotice(it, isError = true) }
        profileError.value?.let { Spacer(Modifier.height(10.dp)); ProfileNotice(it, isError = true) }
        Spacer(Modifier.height(14.dp)); ProfileSectionLabel("بسته‌های اعتباری")
        when {
            // A pack error takes precedence over loading and loaded data.
            packsError.value != null -> ProfileNotice(packsError.value.orEmpty(), isError = true)
            // Skeletons replace the list only while nothing is loaded, so a reload keeps the packs
            // that are already on screen.
            loading.value && packs.value.isEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { repeat(3) { SkeletonPackCard() } }
            packs.value.isNotEmpty() -> {
                // Per-credit price of the single-credit pack, passed to every pack card
                val basePack = packs.value.firstOrNull { it.credits == 1 }
                // With a one-credit pack priced at 50000 toman, `basePer` is 50000. If no pack has
                // exactly one credit, `basePer` is null.
                val basePer = basePack?.let { if (it.credits > 0) it.priceToman / it.credits else 0L }
                packs.value.forEach { pack ->
                    val selected = selectedPackcd.value == pack.id
                    CreditPackCard(pack, basePer, selected) { selectedPackcd.value = pack.id }
                    Spacer(Modifier.height(10.dp))
                }
                // This is null when nothing is selected or the selected id is no longer in the
                // list. In that case the hint is shown instead of the pay button.
                val current = packs.value.firstOrNull { it.id == selectedPackcd.value }
                Spacer(Modifier.height(6.dp))
                if (current == null) Text("برای ادامه یکی از بسته‌ها را انتخاب کنید.", color = c.muted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(), style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.W400, fontFamily = vazir, textDirection = TextDirection.Rtl))
                else {
                    // The label reflects whether any pack is busy, not just the current one.
                    val btn = if (busyPack.value != null) "در حال باز کردن پنجره پرداخت…" else "پرداخت ${digits(grouped(current.priceToman))} تومان"
                    // `buyCredits` receives every holder, so it can update the balance, packs and
                    // orders after payment.
                    PrimaryButton(btn, { buyCredits(context, scope, busyPack, actionError, loading, balance, profileError, packs, packsError, orders, ordersError, current) }, Modifier.fillMaxWidth(), ZentefenIcons.lock, true)
                    Spacer(Modifier.height(6.dp))
                    Text("پس از پرداخت، ${digits(current.credits.toString())} نقشه به اعتبار شما افزوده می‌شود.", color = c.muted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(), style = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.W400, fontFamily = vazir, textDirection = TextDirection.Rtl))
                }
            }
            else -> EmptyRow("بسته‌ای در دسترس نیست.")
        }
        Spacer(Modifier.height(8.dp)); ProfileSectionLabel("سفارش‌های من")
        when {
            ordersError.value != null -> ProfileNotice(ordersError.value.orEmpty(), isError = true)
            // Uses the same rule as the pack skeletons: placeholders appear only while loading
            // with no orders yet.
            loading.value && orders.value.isEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { repeat(2) { SkeletonOrderRow() } }
            orders.value.isEmpty() -> EmptyRow("هنوز سفارشی ثبت نکرده‌اید.")
            else -> orders.value.forEach { order ->
                val packLabel = packs.value.firstOrNull { it.id == order.packcd }?.label ?: order.packcd
                CreditOrderCard(order, packLabel)
                Spacer(Modifier.height(8.dp))
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
