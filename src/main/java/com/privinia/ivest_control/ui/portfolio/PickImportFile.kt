package com.privinia.ivest_control.ui.portfolio

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Читаем выбранный файл байтами в фоне и передаём импорт-модели; при ошибке чтения сообщаем модели об ошибке.
 */
internal suspend fun pickImportFile(vm: TradesViewModel, context: Context, uri: Uri) {
    // Only the read runs on IO, and the vm calls run back in the caller's context.
    val pick = withContext(Dispatchers.IO) {
        // Any exception from reading becomes null, so all failures go through onImportError.
        runCatching { readImportFile(context, uri) }.getOrNull()
    }
    if (pick == null) vm.onImportError() else vm.onImportPicked(pick.first, pick.second)
}
