/*
 * Runs a widget refresh as a scheduled job: onStartJob reads the two boolean extras, each
 * defaulting to false, and runs WidgetRefresh.run on an IO coroutine. Returning true tells the
 * system the work goes on after return, so jobFinished must follow when the coroutine ends.
 * onDestroy cancels the scope, ending any refresh still running.
 */
package com.privinia.ivest_control.widget

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WidgetRefreshJob : JobService() {
    companion object {
        const val EXTRA_BROKERS = "brokers"
        const val EXTRA_CALENDAR_ONLY = "calendar_only"
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        val brokers = params.extras.getBoolean(EXTRA_BROKERS, false)
        val calendarOnly = params.extras.getBoolean(EXTRA_CALENDAR_ONLY, false)
        scope.launch {
            try {
                WidgetRefresh.run(applicationContext, brokers, calendarOnly)
            } finally {
                // Runs in finally, so the job is released even when the refresh throws or is
                // cancelled; false asks not to reschedule it.
                jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Job stopped: clear the refreshing flag and redraw the widgets.
        WidgetStore.update(applicationContext) { it.copy(refreshing = false) }
        InvestWidgets.updateAll(applicationContext)
        // False means a stopped job is not rescheduled.
        return false
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
