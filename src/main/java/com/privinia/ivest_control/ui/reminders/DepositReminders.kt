/*
 * Keeps one alarm for each open, interest-bearing deposit, set for HOUR o'clock local time on its
 * closing date, and posts a notification when that alarm fires. fromGroups builds the reminder
 * list, and update stores it in private preferences, re-arming AlarmManager only when the list
 * differs from the stored one. rescheduleAfterBoot rebuilds alarms from that stored list alone.
 * The stored list is the shared state: alarms must be cancelled using the previous list before it
 * is overwritten. ReminderReceiver turns a fired alarm into a call to show, which checks the
 * switch and the permission again at posting time.
 */
package com.privinia.ivest_control.ui.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.privinia.ivest_control.MainActivity
import com.privinia.ivest_control.R
import com.privinia.ivest_control.domain.i18n.tr
import com.privinia.ivest_control.domain.overview.PositionGroup
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object DepositReminders {
    private const val PREFS = "deposit_reminders"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LIST = "list"
    private const val CHANNEL = "deposits"
    private const val ACTION = "com.privinia.ivest_control.DEPOSIT_REMINDER"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_TEXT = "text"
    private const val EXTRA_ID = "id"
    /**
     * Hour of the closing day at which each reminder fires. The same cutoff decides which
     * reminders still count as future in update and rescheduleAfterBoot.
     */
    const val HOUR = 10

    const val PERMISSION = Manifest.permission.POST_NOTIFICATIONS
    /**
     * Field separator in the stored string. clean removes it and newlines from title and text, so
     * each reminder stays one line of exactly four fields.
     */
    private const val SEP = '\u001F'

    data class Reminder(val depositId: Long, val date: LocalDate, val title: String, val text: String)

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults to true, so reminders are on until the user turns them off.
     */
    fun enabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, on).apply()
        // Re-armed as after a reboot: reminders already past stay stored but are not armed.
        if (on) rescheduleAfterBoot(context) else cancelAll(context, stored(context))
    }

    /**
     * The runtime notification permission exists only from API 33, so below that this is always
     * false.
     */
    fun needsPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, PERMISSION) != PackageManager.PERMISSION_GRANTED

    /**
     * Syncs reminders to the given list, keeping only those still in the future.
     * Alarms are re-armed only when the stored list changed.
     */
    fun update(context: Context, reminders: List<Reminder>, now: LocalDateTime = LocalDateTime.now()) {
        // isAfter is strict. With closing date D, the reminder is kept at D 09:59 and dropped at D
        // 10:00.
        val future = reminders.filter { it.date.atTime(LocalTime.of(HOUR, 0)).isAfter(now) }
        val previous = stored(context)
        // Relies on data-class equality, so the order and every field must match for the armed
        // alarms to be left as they are.
        if (previous == future) return // nothing changed — the armed alarms stand
        // Cancel with the old list before replacing it, because the stored list is the only record
        // of which alarms were armed.
        cancelAll(context, previous)
        // Stored even when the master switch is off; the switch only decides whether alarms are armed.
        prefs(context).edit().putString(KEY_LIST, encode(future)).apply()
        if (enabled(context)) schedule(context, future)
    }

    /**
     * Which deposits get a reminder and with what text: open deposits with interest
     * and a parseable closing date.
     */
    fun fromGroups(groups: List<PositionGroup>): List<Reminder> =
        groups
            .flatMap { it.rows }
            .mapNotNull { row ->
                val deposit = row.deposit ?: return@mapNotNull null
                if (deposit.closed || deposit.interest == "none") return@mapNotNull null
                // A missing or unparseable closes value drops the deposit rather than failing.
                // LocalDate.parse expects ISO yyyy-MM-dd.
                val date = deposit.closes?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    ?: return@mapNotNull null
                // With no accounts, the second placeholder becomes an empty string.
                val withAccount = row.accounts.firstOrNull().orEmpty()
                Reminder(
                    depositId = deposit.id,
                    date = date,
                    title = tr("Сегодня закрывается вклад"),
                    text = tr(
                        "«{0}» в «{1}»: вклад с процентами перейдёт на счёт. Переложите деньги — и измените запись в приложении.",
                        row.name,
                        withAccount,
                    ),
                )
            }

    /**
     * Alarms are cancelled from the stored list first, since once the list is removed nothing
     * names them.
     */
    fun clear(context: Context) {
        cancelAll(context, stored(context))
        prefs(context).edit().remove(KEY_LIST).apply()
    }

    /** Called by [BootReceiver] and [setEnabled]: rebuild the armed alarms only from prefs, no UI. */
    internal fun rescheduleAfterBoot(context: Context) {
        // With the switch off nothing is armed, but the stored list is kept for a later re-enable.
        if (!enabled(context)) return
        schedule(context, stored(context).filter {
            it.date.atTime(LocalTime.of(HOUR, 0)).isAfter(LocalDateTime.now())
        })
    }

    /**
     * A missing key reads as an empty string, which decodes to an empty list.
     */
    private fun stored(context: Context): List<Reminder> =
        decode(prefs(context).getString(KEY_LIST, "") ?: "")

    internal fun encode(list: List<Reminder>): String =
        list.joinToString("\n") {
            // Example: id 7 becomes one line made of 7, the ISO date, the title and the text
            // joined by SEP. Reminders are joined by newlines.
            listOf(it.depositId, it.date, it.title.clean(), it.text.clean()).joinToString("$SEP")
        }

    internal fun decode(raw: String): List<Reminder> =
        raw.lines().mapNotNull { line ->
            val p = line.split(SEP)
            // Malformed lines, including the single empty part an empty string yields, are skipped
            // rather than failing the whole list.
            if (p.size != 4) return@mapNotNull null
            val id = p[0].toLongOrNull() ?: return@mapNotNull null
            val date = runCatching { LocalDate.parse(p[1]) }.getOrNull() ?: return@mapNotNull null
            Reminder(id, date, p[2], p[3])
        }

    private fun String.clean(): String = replace('\n', ' ').replace(SEP, ' ')

    /**
     * The request code is the deposit id as Int. With FLAG_UPDATE_CURRENT, scheduling the same
     * deposit again replaces the extras of the existing PendingIntent.
     */
    private fun intent(context: Context, r: Reminder?, id: Long): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction(ACTION)
            .putExtra(EXTRA_ID, id)
        // cancelAll passes null. PendingIntent matching ignores extras, so the action, component
        // and request code alone find the armed alarm.
        if (r != null) intent.putExtra(EXTRA_TITLE, r.title).putExtra(EXTRA_TEXT, r.text)
        return PendingIntent.getBroadcast(
            context,
            id.toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun schedule(context: Context, list: List<Reminder>) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        for (r in list) {
            val at = r.date.atTime(LocalTime.of(HOUR, 0)).atZone(ZoneId.systemDefault()).toInstant()
            // RTC_WAKEUP wakes the device, and setAndAllowWhileIdle lets the alarm fire during
            // Doze. The exact delivery time is left to the system.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), intent(context, r, r.depositId))
        }
    }

    private fun cancelAll(context: Context, list: List<Reminder>) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        for (r in list) am.cancel(intent(context, null, r.depositId))
    }

    internal fun show(context: Context, id: Long, title: String, text: String) {
        // Checked again when the alarm fires, since the switch or the permission may have changed
        // after scheduling.
        if (!enabled(context) || needsPermission(context)) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created on every post. Its name is at most 40 characters of the title, or
        // Invest when the title is empty.
        val channelName = title.take(40).ifEmpty { "Invest" }
        nm.createNotificationChannel(NotificationChannel(CHANNEL, channelName, NotificationManager.IMPORTANCE_DEFAULT))
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // On the lock screen only the title is shown.
        val public = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .build()
        // Auto-cancel removes the notification once it is tapped, which opens MainActivity through
        // openApp.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        try {
            // The notification id is the deposit id as Int, so a later reminder for the same
            // deposit replaces the earlier one.
            NotificationManagerCompat.from(context).notify(id.toInt(), notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS was taken away between the check and posting — non-fatal.
        }
    }

    /**
     * Receives the alarms armed by schedule.
     */
    class ReminderReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Other actions are ignored. A missing id extra becomes 0 and missing strings become
            // empty.
            if (intent.action != ACTION) return
            show(
                context,
                intent.getLongExtra(EXTRA_ID, 0),
                intent.getStringExtra(EXTRA_TITLE).orEmpty(),
                intent.getStringExtra(EXTRA_TEXT).orEmpty(),
            )
        }
    }

    class BootReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Alarms do not survive a reboot, so they are rebuilt from the stored list on
            // ACTION_BOOT_COMPLETED.
            if (intent.action == Intent.ACTION_BOOT_COMPLETED) rescheduleAfterBoot(context)
        }
    }
}
