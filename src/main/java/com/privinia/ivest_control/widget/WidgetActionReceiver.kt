package com.privinia.ivest_control.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privinia.ivest_control.InvestApp
import kotlinx.coroutines.launch

/**
 * Кнопки виджетов: «глаз» переключает настройку «Скрыть суммы», «обновить» ставит
 * [WidgetRefresh]. Новое значение настройки в снимок и в виджеты кладёт коллектор [InvestApp].
 */
class WidgetActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "ru.investmentcontrol.widget.TOGGLE_HIDDEN" -> {
                val app = context.applicationContext as InvestApp
                // The settings write is a suspend call, so the broadcast is kept alive until it ends.
                val pending = goAsync()
                app.scope.launch {
                    try {
                        app.container.settings.update { it.copy(hideMoney = !it.hideMoney) }
                    } finally {
                        pending.finish()
                    }
                }
            }
            // Like the app's refresh button, this asks the server to reload from the brokers.
            "ru.investmentcontrol.widget.REFRESH" -> WidgetRefresh.schedule(context, true, false)
        }
    }
}
