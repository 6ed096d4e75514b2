/*
 * Starts a widget refresh and carries it out, sharing widget state through WidgetStore. schedule
 * marks every widget as refreshing, redraws them, then queues a network-bound job that gets the
 * two flags as extras; if queuing fails, it marks them failed instead. run, called from that
 * background work, restores a session if needed, fetches the day overview and, when a payouts
 * widget exists, the payout calendar, and merges each into WidgetStore. Its finally block always
 * clears the refreshing mark that schedule set and redraws.
 */
package com.privinia.ivest_control.widget

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import com.privinia.ivest_control.InvestApp
import com.privinia.ivest_control.data.api.ApiError
import java.util.concurrent.CancellationException

/**
 * Достаёт данные для обоих виджетов и сохраняет в WidgetStore.
 */
object WidgetRefresh {

    /**
     * A fixed ID means scheduling again replaces any pending refresh job rather than queuing a
     * second one.
     */
    private const val JOB_ID = 7301

    /** Поставить фоновое обновление через JobScheduler (срочное, если система позволяет). */
    fun schedule(context: Context, brokers: Boolean, calendarOnly: Boolean) {
        val extras = PersistableBundle().apply {
            putBoolean("brokers", brokers)
            putBoolean("calendar_only", calendarOnly)
        }
        val builder = JobInfo.Builder(JOB_ID, ComponentName(context, WidgetRefreshJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras)
        // Expedited jobs exist only from API 31; older versions get a regular job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setExpedited(true)
        }
        val job = builder.build()
        // Сразу отметить виджеты «обновляется» (видно до прихода ответа).
        WidgetStore.update(context) { it.copy(refreshing = true, failed = false) }
        InvestWidgets.updateAll(context)
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // A missing JobScheduler or any result other than success falls through to the failure
        // marking below.
        if (scheduler != null && scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) {
            return
        }
        // Задачу поставить не удалось — показать ошибку вместо «обновляется».
        WidgetStore.update(context) { it.copy(refreshing = false, failed = true) }
        InvestWidgets.updateAll(context)
    }

    /** Обновить данные и перерисовать виджеты. [calendarOnly] — только календарь выплат. */
    suspend fun run(context: Context, brokers: Boolean, calendarOnly: Boolean) {
        val container = (context.applicationContext as InvestApp).container
        val session = container.session

        try {
            val settings = container.settings.current()

            // An existing session skips restoring; otherwise a restore is tried only when a last
            // email is saved, first pointing the session at the saved server, and a null result
            // means signed out.
            val signedIn = session.signedIn() ||
                (settings.lastEmail.isNotEmpty() && kotlin.run {
                session.useServer(settings.serverUrl())
                session.restore(settings.lastEmail) != null
            })
            if (!signedIn) {
                WidgetStore.signOut(context)
                // The finally block still runs here, clearing refreshing and redrawing.
                return
            }

            val now = System.currentTimeMillis()
            if (!calendarOnly) {
                val overview = session.overview("day", brokers)
                val colors = WidgetData.colorChoices(settings.portfolioColors, session.serverUrl)
                WidgetStore.update(context) { WidgetData.withOverview(it, overview, colors, now) }
            }
            // Checked regardless of calendarOnly, so with calendarOnly set and no payouts widget
            // nothing is fetched.
            if (InvestWidgets.hasPayouts(context)) {
                val calendar = session.calendar(false)
                WidgetStore.update(context) {
                    WidgetData.withCalendar(
                        it, calendar, settings.paidMarks, settings.canceledMarks, now,
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a failure.
            throw e
        } catch (e: ApiError) {
            // An unauthorized or expired session signs the widgets out instead of flagging an
            // error.
            if (e.status == 401 || e.isSessionExpired()) {
                WidgetStore.signOut(context)
            } else {
                WidgetStore.update(context) { it.copy(failed = true) }
            }
        } catch (e: Exception) {
            WidgetStore.update(context) { it.copy(failed = true) }
        } finally {
            WidgetStore.update(context) { it.copy(refreshing = false) }
            InvestWidgets.updateAll(context)
        }
    }
}
