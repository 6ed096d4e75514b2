/*
 * Lets the user pick a report format, downloads the report through a caller-supplied loader,
 * writes its Base64 payload to a cache file and opens the system share chooser for it.
 * ShareReportButton holds two flags: open (menu visible) and busy (a download or share is
 * running). send closes the menu, sets busy, then runs load followed by shareReport on the
 * composition's coroutine scope, clearing busy when it finishes. A caller-side counter,
 * openSignal, can also open the menu.
 */
package com.privinia.ivest_control.ui.settings

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.ui.components.InvestIcons
import com.privinia.ivest_control.ui.theme.InvestTheme
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subfolder of the cache directory; it is shared through the FileProvider authority packageName +
 * ".reports".
 */
private const val REPORTS_DIR = "reports"

/**
 * Materialise a generated [report] in the app cache and hand it to the
 * system share sheet via a FileProvider content URI. The cache directory is
 * emptied before each share.
 */
suspend fun shareReport(context: Context, report: ReportDto) {
    val file = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, REPORTS_DIR).apply {
            mkdirs()
            // Emptying the folder first means only the report being shared remains. listFiles
            // returns null if the folder cannot be listed, and then nothing is deleted.
            listFiles()?.forEach { it.delete() }
        }
        // Taking only the name part strips any directory segments, so "../x/a.xlsx" becomes
        // "a.xlsx" and the file stays inside dir. A blank name falls back to "invest-report".
        val safeName = File(report.filename).name.ifBlank { "invest-report" }
        // Malformed Base64 makes decode throw IllegalArgumentException, which ShareReportButton
        // reports with its generic failure toast.
        File(dir, safeName).also { output ->
            output.writeBytes(Base64.getDecoder().decode(report.data))
        }
    }
    val uri =
        FileProvider.getUriForFile(context, context.packageName + ".reports", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = report.contentType
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
        // The read grant lets the app the user picks open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK is required when context is not an Activity.
    context.startActivity(
        Intent.createChooser(intent, tr("Отправить отчёт"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/**
 * Icon button that lets the user pick a report format, fetches the report via
 * [load], and opens the system share sheet.
 *
 * @param portfolioId passed through to [load].
 * @param load downloads a report for `(format, portfolioId)`.
 * @param openSignal a positive value opens the format menu (unless a share is
 *   in progress); [onOpenHandled] is then called.
 */
@Composable
fun ShareReportButton(
    portfolioId: Long?,
    load: suspend (format: String, portfolioId: Long?) -> ReportDto,
    openSignal: Int = 0,
    onOpenHandled: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Keyed on openSignal, so the effect reruns only when the value changes. onOpenHandled lets
    // the caller reset the counter so a later signal fires again. The menu stays closed while
    // busy, but the signal is still acknowledged.
    LaunchedEffect(openSignal) {
        if (openSignal > 0) {
            if (!busy) open = true
            onOpenHandled()
        }
    }

    fun send(format: String) {
        open = false
        busy = true
        scope.launch {
            try {
                val report = load(format, portfolioId)
                shareReport(context, report)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                Toast.makeText(context, e.detail, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    tr("Не удалось отправить отчёт"),
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // Runs on success, error and cancellation, so the button is always re-enabled.
                busy = false
            }
        }
    }

    Box {
        // Disabled while busy, so a second download cannot start before the first finishes.
        IconButton(onClick = { open = true }, enabled = !busy) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(
                    InvestIcons.send,
                    contentDescription = tr("Отправить отчёт"),
                    tint = InvestTheme.colors.accent,
                )
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(
                text = tr("Отправить отчёт"),
                style = MaterialTheme.typography.labelMedium,
                color = InvestTheme.colors.muted,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
            // The lowercase format strings are passed unchanged to load.
            DropdownMenuItem(text = { Text("XLSX") }, onClick = { send("xlsx") })
            DropdownMenuItem(text = { Text("DOCX") }, onClick = { send("docx") })
        }
    }
}
