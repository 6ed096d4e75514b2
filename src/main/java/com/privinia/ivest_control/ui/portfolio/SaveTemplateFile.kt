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
                out.write(
                    (
                        "\uFEFFEvent,Date,Symbol,Price,Quantity,Currency,FeeTax,Note\n" +
                            "Buy,2026-01-15,SBER,285.50,10,RUB,1.43,первая покупка\n" +
                            "Buy,2026-02-03,RU000A0JX0J2,985.20,5,RUB,0,облигация по ISIN\n" +
                            "Sell,2026-03-10,SBER,301.00,4,RUB,0.60,\n" +
                            "Dividend,2026-07-20,SBER,34.84,6,RUB,27.17,\"дивиденд: Price — на акцию, FeeTax — налог\"\n" +
                            "Coupon,2026-08-01,RU000A0JX0J2,35.40,5,RUB,0,купон: Price — на облигацию\n"
                        ).toByteArray(Charsets.UTF_8)
                )
            }
        }
    }
}
