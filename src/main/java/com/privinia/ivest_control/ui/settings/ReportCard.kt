/*
 * Builds a portfolio report through the supplied load function, then either saves it to a file the
 * user picks or passes it to shareReport. A tap on either button goes to build, which sets busy,
 * clears the message and runs load in a coroutine with the chosen format and portfolio. It then
 * hands the result to a callback. For a download, the callback decodes the report bytes into
 * pending and opens a create-document dialog for the matching MIME type. The dialog result comes
 * back to writeAt, which writes those bytes off the main thread. The busy flag disables every
 * control while a report is loading, and message holds the last outcome.
 */
package com.privinia.ivest_control.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.Segmented
import com.privinia.ivest_control.ui.portfolio.Card
import com.privinia.ivest_control.ui.portfolio.Choice
import com.privinia.ivest_control.ui.theme.InvestTheme
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// null в числовом выборе портфеля означает «все портфели».
private val ALL: Long? = null

private const val XLSX_TYPE =
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
private const val DOCX_TYPE =
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

private const val XLSX = "xlsx"
private const val DOCX = "docx"

@Composable
fun ReportCard(
    portfolios: List<Pair<Long, String>>,
    load: suspend (format: String, portfolioId: Long?) -> ReportDto,
) {
    val colors = InvestTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var portfolio by remember { mutableStateOf(ALL) }
    var format by remember { mutableStateOf(XLSX) }
    var busy by remember { mutableStateOf(false) }
    // Сообщение для пользователя: текст и признак ошибки.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Байты отчёта ждут, пока пользователь выберет место в системном диалоге.
    var pending by remember { mutableStateOf<ByteArray?>(null) }

    // Takes the bytes out of pending before any check, so closing the dialog without choosing a
    // place (null uri) discards the report instead of leaving it for a later save.
    fun writeAt(uri: Uri?) {
        val bytes = pending
        pending = null
        if (uri == null || bytes == null) return
        scope.launch {
            message = try {
                // Mode "wt" truncates the target, so no old bytes remain after the report when an
                // existing, longer file is overwritten.
                withContext(Dispatchers.IO) {
                    (context.contentResolver.openOutputStream(uri, "wt") ?: error("no stream"))
                        .use { it.write(bytes) }
                }
                tr("Отчёт сохранён") to false
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                tr("Не удалось сохранить отчёт") to true
            }
        }
    }
    val saveXlsx = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(XLSX_TYPE),
    ) { uri -> writeAt(uri) }
    val saveDocx = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(DOCX_TYPE),
    ) { uri -> writeAt(uri) }

    // Shared by download and share. The failure text is the message shown for errors that are not
    // ApiError. The finally block clears busy after onDone returns, so for a download, busy is
    // already false while the save dialog is open.
    fun build(failure: String, onDone: suspend (ReportDto) -> Unit) {
        busy = true
        message = null
        scope.launch {
            try {
                onDone(load(format, portfolio))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: ApiError) {
                message = error.detail to true
            } catch (error: Exception) {
                message = tr(failure) to true
            } finally {
                busy = false
            }
        }
    }

    fun download() = build("Не удалось сохранить отчёт") { report ->
        pending = Base64.getDecoder().decode(report.data)
        // The launcher is chosen by the current format, and report.filename is offered as the
        // suggested name in the dialog.
        if (format == XLSX) saveXlsx.launch(report.filename)
        else saveDocx.launch(report.filename)
    }

    fun share() = build("Не удалось отправить отчёт") { report -> shareReport(context, report) }

    Card {
        Text(tr("Отчёт по портфелям"), fontWeight = FontWeight.SemiBold)
        Text(
            tr("Файл Excel или Word: сводка, позиции каждого портфеля, " +
                "вклады, аналитика и прогноз выплат на 12 месяцев"),
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )

        // The null entry always comes first. For portfolios [(3, "A")], options are [null, 3] with
        // labels "all portfolios" and "A", because null has no entry in the map.
        Choice(
            options = listOf(ALL) + portfolios.map { it.first },
            selected = portfolio,
            label = { id -> portfolios.toMap()[id] ?: tr("Все портфели") },
            onSelect = { portfolio = it },
            enabled = !busy,
        )
        Segmented(
            options = listOf(XLSX, DOCX),
            selected = format,
            { if (it == XLSX) "Excel" else "Word" },
            onSelect = { format = it },
            modifier = Modifier.fillMaxWidth(),
            true,
        )

        // «Выгрузить» сохраняет файл, «Отправить» передаёт его другому приложению.
        Button(
            onClick = ::download,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
            // Only the download button changes its label while busy; the share button keeps its
            // text and is only disabled.
            Text(if (busy) tr("Готовлю отчёт…") else tr("Выгрузить"))
        }
        OutlinedButton(
            onClick = ::share,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(tr("Отправить")) }

        // Errors use colors.down and success uses colors.up. The message stays until the next
        // build clears it or a save replaces it.
        message?.let { (text, isError) ->
            Text(
                text,
                color = if (isError) colors.down else colors.up,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
