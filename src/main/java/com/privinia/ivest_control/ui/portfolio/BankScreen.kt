package com.privinia.ivest_control.ui.portfolio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.DepositDto
import com.privinia.ivest_control.domain.format.Tone
import com.privinia.ivest_control.domain.format.fmtNum
import com.privinia.ivest_control.domain.format.money
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.AmountText
import com.privinia.ivest_control.ui.components.ErrorBanner
import com.privinia.ivest_control.ui.components.Segmented
import com.privinia.ivest_control.ui.main.MainUiState
import com.privinia.ivest_control.ui.theme.InvestTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val DMY_BANK = DateTimeFormatter.ofPattern("dd.MM.yyyy")

private fun sortTitle(sort: String): String = tr(
    when (sort) {
        DepositsViewModel.SORT_RATE -> "По ставке"
        DepositsViewModel.SORT_AMOUNT -> "По сумме"
        else -> "По дате"
    },
)

/** Режим начисления строчными — для сноски карточки. */
private fun interestShort(mode: String): String = tr(
    when (mode) {
        "monthly" -> "ежемесячно"
        "capitalize" -> "с капитализацией"
        "daily" -> "с капитализацией каждый день"
        else -> "в конце срока"
    },
)

private fun dateText(date: String): String =
    runCatching { LocalDate.parse(date).format(DMY_BANK) }.getOrDefault(date)

private fun amountText(x: Double, currency: String): String = "${money(x)} ${sign(currency)}"

/** Сноска карточки: ставка, начисление и срок; у закрытых — что стало с деньгами. */
private fun depositNote(d: DepositDto): String {
    if (d.interest == DepositsViewModel.ACCOUNT) return tr("на счёте, без процентов")
    val closes = d.closes?.let(::dateText)
    if (d.closed) {
        return if (d.transferred) tr("закрыт {0} — деньги перенесены в «Деньги на счёте»", closes.orEmpty())
        else tr("срок вышел {0} — деньги с процентами на счёте, без процентов", closes.orEmpty())
    }
    return listOf(
        "${fmtNum(d.rate)} %",
        interestShort(d.interest),
        if (closes != null) tr("до {0}", closes) else tr("с {0}, без срока", dateText(d.opened)),
    ).joinToString(" · ")
}

/**
 * Портфель-банк: стоимость, вклады, накопительные счета и деньги на счёте с сортировкой по дате,
 * ставке или сумме; добавление и правка — в шторке. [editDepositId] — запись, которую открыть на
 * правку при входе (из списка позиций).
 */
@Composable
fun BankScreen(
    state: MainUiState,
    portfolioId: Long,
    actions: PortfolioActions,
    vm: DepositsViewModel,
    onSessionError: (ApiError) -> Unit,
    editDepositId: Long?,
) {
    val ui by vm.state.collectAsStateWithLifecycle()
    val s = state
    val a = actions
    val c = InvestTheme.colors

    LaunchedEffect(ui.sessionError) { ui.sessionError?.let(onSessionError) }
    // Устаревший список перечитывается при каждом входе на экран.
    LaunchedEffect(vm) { vm.loadIfStale() }
    // Запись из списка позиций открывается на правку один раз, когда список загружен.
    var shownId by rememberSaveable { mutableStateOf<Long?>(null) }
    LaunchedEffect(editDepositId, ui.loaded) {
        if (editDepositId != null && ui.loaded && shownId != editDepositId) {
            shownId = editDepositId
            vm.editById(editDepositId)
        }
    }

    val port = s.view.portfolios.firstOrNull { it.id == portfolioId }
    // Как у AccountScreen: портфеля нет (например, удалён) — после загрузки назад.
    if (port == null) {
        LaunchedEffect(s.loadedOnce) { if (s.loadedOnce) a.back() }
        ScreenColumn { Title("", a.back) }
        return
    }
    val tot = s.totals[port.name]
    ScreenColumn {
        SubBar(
            tr("Счета в банке «{0}»", brandTitle(s, port).ifEmpty { port.name }),
            s.overviewLoading || ui.loading,
            { a.refresh(); vm.load() },
            onBack = a.back,
        ) { DeleteButton(portfolioId, a) }
        s.serverError?.let { ErrorBanner(it, Modifier, a.dismissServerError) }
        ui.error?.let { ErrorBanner(tr(it), Modifier, vm::dismissError) }

        Card {
            Text(tr("Стоимость"), color = c.muted, style = MaterialTheme.typography.titleMedium)
            AmountText(tot?.let { s.fx.amount(it.total) } ?: "—", s.hidden, style = MaterialTheme.typography.displaySmall)
        }

        OutlinedButton(onClick = vm::openForm, modifier = Modifier.fillMaxWidth()) {
            addDepositIcon()
            Text(tr("Добавить позицию"), Modifier.padding(start = 8.dp))
        }

        if (!ui.loaded && ui.loading) {
            Text(tr("Загружаю счета…"), color = c.muted)
        } else if (ui.loaded && ui.deposits.isEmpty()) {
            Text(
                tr("Счетов пока нет. Добавьте вклад, накопительный счёт или просто деньги на счёте — они появятся в портфеле, а проценты по вкладам — в календаре."),
                color = c.muted,
            )
        }

        if (ui.deposits.isNotEmpty()) {
            Segmented(DepositsViewModel.SORTS, ui.sort, ::sortTitle, vm::setSort, Modifier.fillMaxWidth(), true)
            val sorted = ui.ordered(ui.deposits)
            val money = sorted.filter { it.interest == DepositsViewModel.ACCOUNT }
            val closed = sorted.filter { it.closed && it.interest != DepositsViewModel.ACCOUNT }
            val open = sorted.filter { !it.closed && it.interest != DepositsViewModel.ACCOUNT }
            DepositSection(tr("Счета"), money, s.hidden, vm)
            DepositSection(tr("Вклады"), open.filter { it.closes != null }, s.hidden, vm)
            DepositSection(tr("Накопительные счета"), open.filter { it.closes == null }, s.hidden, vm)
            DepositSection(tr("Закрытые вклады"), closed, s.hidden, vm)
        }
    }

    ui.form?.let { DepositFormSheet(it, ui, vm) }
    ui.deleteAsk?.let { DeleteDepositDialog(it, vm) }
}

@Composable
private fun DepositSection(title: String, list: List<DepositDto>, hidden: Boolean, vm: DepositsViewModel) {
    if (list.isEmpty()) return
    val c = InvestTheme.colors
    Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Card {
        list.forEachIndexed { i, d ->
            if (i > 0) HorizontalDivider(color = c.grid)
            DepositRow(d, hidden) { vm.edit(d) }
        }
    }
}

/** Карточка счёта: название и сумма, сноска со ставкой и сроком, начисленные проценты. */
@Composable
private fun DepositRow(d: DepositDto, hidden: Boolean, onClick: () -> Unit) {
    val c = InvestTheme.colors
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(d.name, fontWeight = FontWeight.SemiBold, maxLines = 2, modifier = Modifier.weight(1f))
            // Сумма — текущая с процентами; если её нет, вложенная.
            AmountText(amountText(d.value.takeIf { it > 0 } ?: d.amount, d.currency), hidden, style = MaterialTheme.typography.titleMedium)
        }
        Text(depositNote(d), color = c.muted, style = MaterialTheme.typography.bodySmall)
        if (d.accrued > 0) {
            AmountText(
                tr("начислено {0}", amountText(d.accrued, d.currency)), hidden,
                tone = Tone.UP, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Форма счёта в шторке экрана банка. */
@Composable
private fun DepositFormSheet(f: DepositForm, ui: DepositsUiState, vm: DepositsViewModel) {
    // Закрыть шторку нельзя, пока идёт сохранение: closeForm это не пропустит.
    ModalBottomSheet(
        onDismissRequest = vm::closeForm,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = MaterialTheme.shapes.large.copy(bottomStart = CornerSize(0.dp), bottomEnd = CornerSize(0.dp)),
        containerColor = InvestTheme.colors.bg,
    ) {
        SheetColumn {
            Text(
                tr(if (f.editId == null) "Новая позиция" else "Изменить запись"),
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge,
            )
            DepositFormView(f, ui, vm, vm::closeForm)
        }
    }
}
