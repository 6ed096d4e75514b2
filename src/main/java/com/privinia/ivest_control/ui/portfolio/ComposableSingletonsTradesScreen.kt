package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.style.TextAlign

import com.privinia.ivest_control.domain.i18n.tr

// Shared composable lambdas for the texts of TradesScreen, keyed by their Compose group keys. Named
// apart from ComposableSingletons$TradesScreenKt, the class the Compose compiler makes for TradesScreen.kt.
// Button slots take Function3 lambdas as the compiler makes them: a checked `as Function3` or a
// composableLambdaInstance wrapper fails at run time (the arity check sees a ComposableLambda as
// a Function2), so these are cast unchecked and not wrapped.
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.unchecked(): T = this as T

@Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsTradesScreen {
    /**
     * Each value here is built once and reused on every composition, so these bodies must capture
     * nothing. A text that depends on screen state cannot live here. A false flag leaves the
     * lambda untracked, which fits because its body never changes.
     */
    internal val importButtonText =
        (@Composable { _: RowScope ->
            Text(text = tr("Импорт из файла"), textAlign = TextAlign.Center)
        }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * The Function3 shape takes a RowScope receiver plus the Composer and the changed-flags Int,
     * as button content slots expect.
     */
    internal val templateButtonText =
        (@Composable { _: RowScope ->
            Text(text = tr("Шаблон файла"), textAlign = TextAlign.Center)
        }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Function2 has no scope receiver, so this fits a slot without one, such as a dialog title or
     * a field label.
     */
    internal val deleteTradeTitle =
        composableLambdaInstance(-1778039268, false) @Composable {
            Text(text = tr("Удалить сделку?"))
        } as Function2<Composer, Int, Unit>

    internal val deleteCancelText =
        (@Composable { _: RowScope ->
            Text(text = tr("Отмена"))
        }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * "OK" is not passed through tr, so it reads the same in every language.
     */
    internal val importResultOkText =
        (@Composable { _: RowScope ->
            Text(text = "OK")
        }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Each "Отмена" lambda has its own key and instance, so editing one leaves the other buttons
     * unchanged.
     */
    internal val importCancelText =
        (@Composable { _: RowScope ->
            Text(text = tr("Отмена"))
        }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val importAddText =
        (@Composable { _: RowScope ->
            Text(text = tr("Добавить к сделкам"))
        }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val replaceCancelText =
        (@Composable { _: RowScope ->
            Text(text = tr("Отмена"))
        }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

    internal val symbolLabel =
        composableLambdaInstance(563199740, false) @Composable {
            Text(text = tr("Тикер или ISIN"))
        } as Function2<Composer, Int, Unit>

    internal val symbolPlaceholder =
        composableLambdaInstance(170200795, false) @Composable {
            // "SBER" skips tr and stays the same in every language.
            Text(text = "SBER")
        } as Function2<Composer, Int, Unit>

    internal val payoutAmountLabel =
        composableLambdaInstance(-1892178409, false) @Composable {
            Text(text = tr("Сумма выплаты"))
        } as Function2<Composer, Int, Unit>

    internal val quantityLabel =
        composableLambdaInstance(-299700092, false) @Composable {
            Text(text = tr("Количество"))
        } as Function2<Composer, Int, Unit>

    internal val priceLabel =
        composableLambdaInstance(135109435, false) @Composable {
            Text(text = tr("Цена за бумагу"))
        } as Function2<Composer, Int, Unit>

    internal val feePlaceholder =
        composableLambdaInstance(-1204437742, false) @Composable {
            // "необязательно" also appears under another key, so both copies must be edited to
            // stay in step.
            Text(text = tr("необязательно"))
        } as Function2<Composer, Int, Unit>

    internal val noteLabel =
        composableLambdaInstance(-1454749708, false) @Composable {
            Text(text = tr("Заметка"))
        } as Function2<Composer, Int, Unit>

    internal val notePlaceholder =
        composableLambdaInstance(-1169613805, false) @Composable {
            Text(text = tr("необязательно"))
        } as Function2<Composer, Int, Unit>

    internal val formCancelText =
        (@Composable { _: RowScope ->
            Text(text = tr("Отмена"))
        }).unchecked<Function3<RowScope, Composer, Int, Unit>>()
}
