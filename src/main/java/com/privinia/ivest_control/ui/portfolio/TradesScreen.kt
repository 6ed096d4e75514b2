/*
 * Shows one portfolio's trades as a single list and hosts the sheets and dialogs for adding a
 * trade, deleting one, importing a file and saving a template. TradesScreen collects the view
 * model's state; tradeLines merges manual trades with the broker journal, and TradeRow draws each
 * merged line. Every user action goes back to the view model. The form sheet, the delete question,
 * the import question and the import result each appear while their own state field is non-null.
 * File picking and template saving go through activity-result launchers, whose chosen Uri is
 * handled in a coroutine tied to the screen.
 */
package com.privinia.ivest_control.ui.portfolio

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.BrokerTradeDto
import com.privinia.ivest_control.data.dto.TradeDto
import com.privinia.ivest_control.domain.format.DisplayCurrency
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.format.fmtNum
import com.privinia.ivest_control.domain.format.fmtQty
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.AmountText
import com.privinia.ivest_control.ui.components.ErrorBanner
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.components.toneColor
import com.privinia.ivest_control.ui.theme.InvestTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Formats a parsed ISO date as day.month.year with a two-digit day and month, for list rows and
 * the form's date button.
 */
private val DMY_TRADE = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** Виды записей формы: сделки и выплаты. */
private val TRADE_KINDS = listOf("buy", "sell", "dividend", "coupon")

/** Типы файлов, которые предлагает выбор файла импорта: CSV и Excel. */
private val IMPORT_TYPES = arrayOf(
    "text/*",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/octet-stream",
)

/** Сколько пропущенных строк импорта показывать, остальные — «и ещё N». */
private const val SKIPPED_SHOWN = 5

// Лямбды ComposableSingletonsTradesScreen — в слоты кнопок (RowScope) и подписей полей.
@Suppress("UNCHECKED_CAST")
private val Function3<RowScope, Composer, Int, Unit>.row get() = unchecked<@Composable RowScope.() -> Unit>()

@Suppress("UNCHECKED_CAST")
private val Function2<Composer, Int, Unit>.plain get() = this as @Composable () -> Unit

/** Название вида записи: Покупка, Продажа, Дивиденд, Купон. */
fun kindTitle(kind: String): String = tr(
    when (kind) {
        "sell" -> "Продажа"
        "dividend" -> "Дивиденд"
        "coupon" -> "Купон"
        else -> "Покупка"
    },
)

/** Знак валюты по коду: ₽, $, €; у остальных валют — сам код. */
fun sign(currency: String): String =
    DisplayCurrency.entries.firstOrNull { it.code == currency }?.sign ?: currency

/** Имя и байты выбранного файла; бросает, если файл не открылся. */
internal fun readImportFile(context: Context, uri: Uri): Pair<String, ByteArray> {
    // The name query and the byte read both go through this resolver, so any exception it throws
    // reaches the caller unchanged.
    val resolver = context.contentResolver
    // Имя — из DISPLAY_NAME провайдера, иначе последний сегмент пути.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
        if (c.moveToFirst()) c.getString(0) else null
    } ?: uri.lastPathSegment.orEmpty()
    // Reads the whole file into memory; if the provider gives no stream, error() throws
    // IllegalStateException instead of returning empty bytes.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("no input stream")
    return name to bytes
}

/**
 * Строки списка: ручные сделки и журнал брокера. Брокерская запись того же дня, вида, бумаги и
 * количества, что и ручная, идёт в одну строку с ней. Новые выше.
 */
internal fun tradeLines(manual: List<TradeDto>, broker: List<BrokerTradeDto>): List<TradeLine> {
    // A mutable copy lets each broker entry be consumed by at most one manual trade, and what
    // remains becomes broker-only lines.
    val left = broker.toMutableList()
    // Manual trades are matched in list order, so when two identical manual trades exist, each
    // takes the next remaining matching broker entry.
    val joined = manual.map { t ->
        val b = left.firstOrNull {
            // Only the first ten characters of each date are compared, so times are ignored. The
            // symbol is compared case-insensitively, while quantities must be exactly equal
            // doubles.
            it.date.take(10) == t.date.take(10) && it.kind == t.kind &&
                it.symbol.equals(t.symbol, ignoreCase = true) && it.quantity == t.quantity
        }
        // Removing the match keeps it out of later manual trades and out of the broker-only lines
        // below.
        if (b != null) left.remove(b)
        // A manual line sorts by its trade id; its broker entry, if any, rides along in the same
        // line.
        TradeLine(t.date.take(10), t.id, t, b)
    }
    // Журнал брокера идёт от новых к старым: первая запись дня получает больший порядок.
    val rest = left.mapIndexed { i, b -> TradeLine(b.date.take(10), (left.size - i).toLong(), null, b) }
    // ISO dates sort as strings in date order, so the newest day comes first. Within a day, manual
    // ids and broker positions share one descending order: three unmatched entries get orders 3, 2
    // and 1.
    return (joined + rest).sortedWith(compareByDescending<TradeLine> { it.date }.thenByDescending { it.order })
}

/**
 * Anything that is not an ISO date, such as an empty string, is shown as it came instead of
 * failing.
 */
private fun dateText(date: String): String =
    runCatching { LocalDate.parse(date).format(DMY_TRADE) }.getOrDefault(date)

/** «Покупка SBER · 10 шт. · 285,50 ₽»; у выплат — вид, бумага и сумма. */
private fun tradeText(kind: String, symbol: String, quantity: Double, price: Double, currency: String): String {
    // For payouts the price holds the payout sum, so this amount is the whole payment.
    val amount = "${fmtNum(price)} ${sign(currency)}"
    // Kinds that isIncome accepts leave out the quantity, because payouts have none.
    if (isIncome(kind)) return "${TradeRowKindTitle(kind)} $symbol · $amount"
    // Goes through tr with positional placeholders, so the order of kind, symbol, quantity and
    // amount can change per language.
    return tr("{0} {1} · {2} шт. · {3}", TradeRowKindTitle(kind), symbol, fmtQty(quantity), amount)
}

/**
 * Сделки портфеля: список ручных сделок и журнала брокера, добавление, удаление, импорт из файла
 * и шаблон файла. [addForm] — открыть форму новой сделки при входе; истёкшая сессия уходит в
 * [onSessionError].
 */
@Composable
fun TradesScreen(
    vm: TradesViewModel,
    title: String,
    hideValues: Boolean,
    addForm: Boolean,
    onBack: () -> Unit,
    onSessionError: (ApiError) -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and resumes
    // with the latest state.
    val ui by vm.state.collectAsStateWithLifecycle()
    val c = InvestTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember(vm) keeps one action object per view model, so the callback passed down keeps its
    // identity across recompositions.
    val load = remember(vm) { LoadTradesAction(vm) }
    val dismissError = remember(vm) { DismissErrorAction(vm) }

    // The effect restarts each time sessionError changes, so each new non-null error reaches
    // onSessionError once.
    LaunchedEffect(ui.sessionError) { ui.sessionError?.let(onSessionError) }
    // Форма по флагу add открывается один раз на запись навигации, не при каждом возврате.
    var addOpened by rememberSaveable { mutableStateOf(false) }
    // Keyed on addForm, this runs on first composition. Because addOpened is saveable, it does not
    // run again after a configuration change either.
    LaunchedEffect(addForm) {
        if (addForm && !addOpened) {
            addOpened = true
            vm.openForm()
        }
    }

    // Отменённый выбор даёт null — ничего не делаем.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { scope.launch { pickImportFile(vm, context, it) } }
    }
    // The file is created as text/csv under the name suggested at launch; a cancelled save gives
    // null and nothing runs.
    val saveTemplate = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
        uri?.let { scope.launch { saveTemplateFile(context, it) } }
    }

    ScreenColumn {
        // The refresh indicator stays busy while either the portfolio's own trades or the broker
        // journal is loading.
        SubBar(tr("Сделки · {0}", title), ui.loading || ui.brokerLoading, load, onBack = onBack)
        // Only this error banner gets a dismiss action; the broker error below has none.
        ui.error?.let { ErrorBanner(tr(it), Modifier, dismissError) }

        // The button opens an empty form through the view model; the sheet appears once ui.form
        // becomes non-null.
        Button(onClick = vm::openForm, modifier = Modifier.fillMaxWidth()) { Text(tr("Добавить сделку")) }
        // Импорт из файла и шаблон файла — рядом, поровну.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Disabled while an import is running, so a second file cannot be picked mid-upload.
            // The template button beside it stays enabled.
            OutlinedButton(
                onClick = { pickFile.launch(IMPORT_TYPES) },
                enabled = !ui.importBusy,
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsTradesScreen.importButtonText.row,
            )
            // The string passed to launch is only the file name suggested in the system save
            // dialog.
            OutlinedButton(
                onClick = { saveTemplate.launch("trades-template.csv") },
                modifier = Modifier.weight(1f),
                content = ComposableSingletonsTradesScreen.templateButtonText.row,
            )
        }
        Text(
            tr("Файл CSV или Excel (.xlsx, .xls) со сделками: Event, Date, Symbol, Price, Quantity, Currency, FeeTax. Подойдёт отчёт брокера с такими колонками или брокерский отчёт БКС (.xls) — или скачайте шаблон и заполните его."),
            color = c.muted, style = MaterialTheme.typography.bodySmall,
        )
        // Shown under the buttons for as long as the view model marks an import busy.
        if (ui.importBusy) Text(tr("Загружаю файл…"), color = c.muted)

        // Lines are recomputed only when one of the two source lists changes, not on every
        // recomposition.
        val lines = remember(ui.trades, ui.brokerTrades) { tradeLines(ui.trades, ui.brokerTrades) }
        // The loading text appears only before the first successful load; later reloads keep the
        // old list on screen.
        if (!ui.loaded && ui.loading) {
            Text(tr("Загружаю сделки…"), color = c.muted)
        } else if (ui.loaded && lines.isEmpty() && !ui.brokerLoading) {
            // The empty message waits for the broker journal, so it does not flash before broker
            // entries arrive.
            Text(tr("Сделок пока нет. Добавьте первую покупку — бумага появится в портфеле."), color = c.muted)
        }
        if (ui.brokerLoading) Text(tr("Загружаю сделки у брокера…"), color = c.muted)
        // A broker failure is shown apart from the main error and leaves the manual trades listed.
        ui.brokerError?.let { ErrorBanner(tr(it)) }
        // The API note appears only if at least one line carries a broker entry, whether joined or
        // broker-only.
        if (lines.any { it.broker != null }) {
            Text(
                tr("Сделки с пометкой API пришли от брокера: цена — из суммы операции, изменить или удалить их нельзя."),
                color = c.muted, style = MaterialTheme.typography.bodySmall,
            )
        }
        if (lines.isNotEmpty()) {
            Card {
                // A divider goes between rows only, never above the first one.
                lines.forEachIndexed { i, line ->
                    if (i > 0) HorizontalDivider(color = c.grid)
                    // Delete goes to askDelete, which sets deleteAsk and brings up the
                    // confirmation dialog below.
                    TradeRow(line, hideValues, vm::askDelete)
                }
            }
        }
    }

    // These overlays are drawn after the column, each while its state field is non-null; nothing
    // here stops two from being up together.
    ui.form?.let { TradeFormSheet(it, ui, vm) }
    ui.deleteAsk?.let { DeleteTradeDialog(it, hideValues, vm) }
    ui.importFile?.let { ImportDialog(it, vm) }
    ui.importResult?.let { ImportResultDialog(it, ui.importSkipped, vm) }
}

/** Строка списка: дата, сделка, комиссия или налог, заметка; ручную можно удалить. */
@Composable
private fun TradeRow(line: TradeLine, hidden: Boolean, onDelete: (TradeDto) -> Unit) {
    val c = InvestTheme.colors
    val m = line.manual
    val b = line.broker
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Text(dateText(line.date), color = c.muted, style = MaterialTheme.typography.bodySmall)
            // Manual data wins when a line is joined. Lines from tradeLines always carry one side,
            // so the empty-string branch does not occur for them.
            val text = if (m != null) tradeText(m.kind, m.symbol, m.quantity, m.price, m.currency)
            else if (b != null) tradeText(b.kind, b.symbol, b.quantity, b.price, b.currency)
            else ""
            AmountText(text, hidden)
            // Only manual trades with a positive fee show this line: tax for payouts, commission
            // for trades.
            if (m != null && m.fee > 0) {
                val fee = "${fmtNum(m.fee)} ${sign(m.currency)}"
                AmountText(
                    tr(if (isIncome(m.kind)) "налог {0}" else "комиссия {0}", fee), hidden,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (m != null && m.note.isNotEmpty()) Text(m.note, color = c.muted, style = MaterialTheme.typography.bodySmall)
        }
        // The API tag also marks joined lines, which still keep their delete button through the
        // manual side.
        if (b != null) Text("API", color = c.muted, style = MaterialTheme.typography.labelSmall)
        // Delete is offered only for the manual side, so broker-only lines cannot be deleted here.
        if (m != null) {
            IconButton(onClick = { onDelete(m) }) { Icon(InvestIcons.delete, tr("Удалить"), tint = c.down) }
        }
    }
}

/** Форма новой сделки или выплаты в шторке. */
@Composable
private fun TradeFormSheet(f: TradeForm, ui: TradesUiState, vm: TradesViewModel) {
    val c = InvestTheme.colors
    val busy = ui.formBusy
    val income = isIncome(f.kind)
    // Plain remember: the picker flag is lost if the sheet leaves composition, so the picker
    // always starts closed.
    var showDate by remember { mutableStateOf(false) }
    // Закрыть шторку нельзя, пока идёт отправка.
    ModalBottomSheet(
        onDismissRequest = vm::closeForm,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = MaterialTheme.shapes.large.copy(bottomStart = CornerSize(0.dp), bottomEnd = CornerSize(0.dp)),
        containerColor = c.bg,
    ) {
        SheetColumn {
            Text(tr("Новая сделка"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            // Kind titles come through the same kindTitle mapping the rows use; every control is
            // disabled while the form is saving.
            Choice(options = TRADE_KINDS, selected = f.kind, label = TradeFormKindTitle, onSelect = vm::onKind, enabled = !busy)

            // The keyboard offers capital letters; the text itself is passed to onSymbol as typed.
            OutlinedTextField(
                value = f.symbol, onValueChange = vm::onSymbol,
                label = ComposableSingletonsTradesScreen.symbolLabel.plain,
                placeholder = ComposableSingletonsTradesScreen.symbolPlaceholder.plain,
                enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            )
            // Подсказки поиска инструментов: тап подставляет тикер и валюту.
            ui.suggestions.forEach { i ->
                Column(Modifier.fillMaxWidth().clickable { vm.pick(i) }.padding(vertical = 6.dp)) {
                    // An instrument without a ticker is listed by its ISIN.
                    Text(i.ticker.ifEmpty { i.isin }, fontWeight = FontWeight.SemiBold)
                    if (i.name.isNotEmpty()) Text(i.name, color = c.muted, style = MaterialTheme.typography.bodySmall)
                }
            }

            // The button shows the form's current date; tapping it opens TradeDatePick below.
            OutlinedButton(onClick = { showDate = true }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(tr("Дата: {0}", f.date.format(DMY_TRADE)))
            }
            // On OK the picker calls onDate and then the lambda, which closes it; cancelling only
            // closes it.
            if (showDate) TradeDatePick(f.date, vm::onDate) { showDate = false }

            // У выплат количество не вводится: цена — это сумма выплаты.
            if (income) {
                // For payouts the single amount field writes into f.price, the same field that
                // holds the price for trades.
                OutlinedTextField(
                    value = f.price, onValueChange = vm::onPrice,
                    label = ComposableSingletonsTradesScreen.payoutAmountLabel.plain,
                    visualTransformation = ThousandsTransformation,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Quantity and price share one row in equal halves, both grouped by
                // ThousandsTransformation while typing.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(
                        value = f.quantity, onValueChange = vm::onQuantity,
                        label = ComposableSingletonsTradesScreen.quantityLabel.plain,
                        visualTransformation = ThousandsTransformation,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        enabled = !busy, singleLine = true, modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = f.price, onValueChange = vm::onPrice,
                        label = ComposableSingletonsTradesScreen.priceLabel.plain,
                        visualTransformation = ThousandsTransformation,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        enabled = !busy, singleLine = true, modifier = Modifier.weight(1f),
                    )
                }
            }
            // The currency choices come from TradesViewModel.CURRENCIES, with the form's currency
            // selected.
            Choice(tr("Валюта"), TradesViewModel.CURRENCIES, f.currency, TradeFormSign, vm::onCurrency, !busy)
            // The same fee field is labelled tax for payouts and commission for trades.
            OutlinedTextField(
                value = f.fee, onValueChange = vm::onFee,
                label = { Text(tr(if (income) "Налог" else "Комиссия")) },
                placeholder = ComposableSingletonsTradesScreen.feePlaceholder.plain,
                visualTransformation = ThousandsTransformation,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = f.note, onValueChange = vm::onNote,
                label = ComposableSingletonsTradesScreen.noteLabel.plain,
                placeholder = ComposableSingletonsTradesScreen.notePlaceholder.plain,
                enabled = !busy, modifier = Modifier.fillMaxWidth(),
            )

            // Messages from the view model are translated and coloured by the tone it sets.
            if (ui.formMessage.isNotEmpty()) Text(tr(ui.formMessage), color = toneColor(ui.formTone))
            if (busy) Text(tr("Сохраняю сделку…"), color = toneColor(Tone.MUTED))
            // Buttons are aligned to the end of the row with 8 dp between them.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(),
            ) {
                // Cancel is disabled while saving, as are the inputs above.
                TextButton(onClick = vm::closeForm, enabled = !busy, content = ComposableSingletonsTradesScreen.formCancelText.row)
                // У выплат количество не вводится, поэтому ready (с количеством) проверяется
                // только у сделок; остальное проверяет модель при отправке.
                Button(onClick = vm::submit, enabled = !busy && (income || f.ready)) {
                    // The submit label follows the kind: add payout or add trade.
                    Text(tr(if (income) "Добавить выплату" else "Добавить сделку"))
                }
            }
        }
    }
}

/**
 * Asks before deleting a manual trade and shows its date and text, with amounts passed through
 * AmountText under the hidden flag.
 */
@Composable
private fun DeleteTradeDialog(t: TradeDto, hidden: Boolean, vm: TradesViewModel) {
    // One cancel object serves both an outside tap and the cancel button.
    val cancel = remember(vm) { CancelDeleteAction(vm) }
    AlertDialog(
        onDismissRequest = cancel,
        confirmButton = {
            TextButton(remember(vm) { DeleteConfirmedAction(vm) }) { Text(tr("Удалить"), color = InvestTheme.colors.down) }
        },
        dismissButton = { TextButton(cancel, content = ComposableSingletonsTradesScreen.deleteCancelText.row) },
        title = ComposableSingletonsTradesScreen.deleteTradeTitle.plain,
        text = {
            AmountText("${dateText(t.date.take(10))} · ${tradeText(t.kind, t.symbol, t.quantity, t.price, t.currency)}", hidden)
        },
    )
}

/** Выбранный файл: добавить его сделки к внесённым или заменить ими все (с подтверждением). */
@Composable
private fun ImportDialog(name: String, vm: TradesViewModel) {
    // Cancelling either stage goes through this one action; only the replace stage can step back
    // instead.
    val cancel = remember(vm) { CancelImportAction(vm) }
    // Plain remember: if the dialog leaves composition, the next file starts again at the first
    // question.
    var replaceAsk by remember { mutableStateOf(false) }
    if (!replaceAsk) {
        AlertDialog(
            onDismissRequest = cancel,
            confirmButton = {
                Row {
                    // Replace does not import yet; it only moves to the second confirmation stage.
                    TextButton({ replaceAsk = true }) { Text(tr("Заменить"), color = InvestTheme.colors.down) }
                    // Add imports at once with replace set to false.
                    TextButton({ vm.importConfirmed(false) }, content = ComposableSingletonsTradesScreen.importAddText.row)
                }
            },
            dismissButton = { TextButton(cancel, content = ComposableSingletonsTradesScreen.importCancelText.row) },
            text = { Text(tr("Файл «{0}». Добавить сделки из него к уже внесённым или заменить ими все?", name)) },
        )
    } else {
        // Dismissing the second stage returns to the first question and does not cancel the
        // import.
        AlertDialog(
            onDismissRequest = { replaceAsk = false },
            confirmButton = {
                TextButton({ vm.importConfirmed(true) }) { Text(tr("Заменить все сделки"), color = InvestTheme.colors.down) }
            },
            dismissButton = { TextButton({ replaceAsk = false }, content = ComposableSingletonsTradesScreen.replaceCancelText.row) },
            title = { Text(tr("Заменить все сделки?")) },
            text = { Text(tr("Все внесённые сделки портфеля будут удалены и заменены сделками из файла «{0}».", name)) },
        )
    }
}

/** Итог импорта: сколько сделок загружено и какие строки пропущены. */
@Composable
private fun ImportResultDialog(message: String, skipped: List<String>, vm: TradesViewModel) {
    // Both OK and an outside tap clear the result through the same action.
    val dismiss = remember(vm) { DismissImportResultAction(vm) }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(dismiss, content = ComposableSingletonsTradesScreen.importResultOkText.row) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(tr(message))
                if (skipped.isNotEmpty()) {
                    // The count covers every skipped line, even those not listed below.
                    Text(tr("Пропущено строк: {0}", skipped.size), color = InvestTheme.colors.down)
                    // At most SKIPPED_SHOWN lines are listed: with 8 skipped, the first 5 appear.
                    skipped.take(SKIPPED_SHOWN).forEach {
                        Text(it, color = InvestTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    if (skipped.size > SKIPPED_SHOWN) {
                        // With 8 skipped this shows "и ещё 3"; with exactly 5, every line is
                        // listed and this line is left out.
                        Text(tr("и ещё {0}", skipped.size - SKIPPED_SHOWN), color = InvestTheme.colors.muted)
                    }
                }
            }
        },
    )
}
