package com.privinia.ivest_control

import android.app.Application
import com.privinia.ivest_control.domain.i18n.I18n
import com.privinia.ivest_control.widget.InvestWidgets
import com.privinia.ivest_control.widget.WidgetStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Root application: holds the [AppContainer], the [scope] and an APPLICATION
 *  collector that pushes the "hidden amounts" setting and the LANGUAGE
 *  (resolved via `I18n.resolve`) into the `WidgetStore`, then updates the
 *  widgets. */
class InvestApp : Application() {
    lateinit var container: AppContainer
        private set

    /** Application scope (never cancelled): the settings→widget collector
     *  must outlive the activity. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before the collector starts, because the collector reads it.
        container = AppContainer(this)
        scope.launch {
            // Only a change in the money flag or the resolved language code reaches the widgets.
            // Two language settings that resolve to the same code cause no refresh.
            container.settings.settings
                .map { Pair(it.hideMoney, I18n.resolve(it.language).code) }
                .distinctUntilChanged()
                .collect { (hide, lang) ->
                    WidgetStore.update(this@InvestApp) {
                        it.copy(hidden = hide, lang = lang)
                    }
                    // Runs after the store write so the widgets render the new values.
                    InvestWidgets.updateAll(this@InvestApp)
                }
        }
    }
}
