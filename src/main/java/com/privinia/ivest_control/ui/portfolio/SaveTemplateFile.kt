package com.privinia.ivest_control.ui.portfolio

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Сохраняем шаблон импорта в выбранный пользователем файл (CSV, UTF-8 с BOM). Работает в фоне:
 * `runCatching` глотает ошибку, если запись не удалась.
 * @param context контекст (для ContentResolver)
 * @param uri URI файла, куда сохранить
 */
internal suspend fun saveTemplateFile(context: Context, uri: Uri) {
    // The whole write, including string encoding, runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                out.write(("\uFEFF" + TradesViewModel.TEMPLATE_CSV).toByteArray(Charsets.UTF_8))
            }
        }
    }
}
