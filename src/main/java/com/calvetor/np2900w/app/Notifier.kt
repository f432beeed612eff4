package com.calvetor.np2900w.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.calvetor.np2900w.MainActivity
import com.calvetor.np2900w.R
import com.calvetor.np2900w.core.JobOutcome
import com.calvetor.np2900w.core.JobRecord
import com.calvetor.np2900w.core.JobResult
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.ui.L10n

/**
 * Per-job progress notifications, updated in place as pages print and
 * dismissed once the job settles ([finished]).
 *
 * Channel importance is IMPORTANCE_HIGH, so a new notification can pop up as
 * heads-up instead of only being parked in the shade.
 *
 * Stateless by design: no "already notified" memory is kept, so a process death
 * never strands a notification that can no longer update. [finished] cancels
 * unconditionally instead.
 */
object Notifier {
    /**
     * A channel's importance cannot be raised by the app once the channel exists, so
     * IMPORTANCE_HIGH needs a channel id of its own.
     */
    private const val OLD_CHANNEL = "jobs"
    private const val CHANNEL = "jobs_live"

    private val nm get() = Driver.ctx.getSystemService(NotificationManager::class.java)!!

    private fun allowed(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            Driver.ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun ensureChannel() {
        // The old channel is deleted only on the pass that creates the new one, so this runs only
        // while the new channel is missing.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, L10n.t("notify.channel"), NotificationManager.IMPORTANCE_HIGH),
            )
            // Retire the channel older builds created, so an upgrade does
            // not leave two entries in the user's notification settings.
            runCatching { nm.deleteNotificationChannel(OLD_CHANNEL) }
        }
    }

    /**
     * Request code 0 keeps this apart from the keeper's PendingIntent, which uses 1. Every job row
     * shares this one, and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private fun open(): PendingIntent =
        PendingIntent.getActivity(
            Driver.ctx, 0,
            statusIntent(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Intent that opens the app on its first tab; [auto] is passed along as
     * an extra.
     */
    fun statusIntent(auto: Boolean = false): Intent =
        Intent(Driver.ctx, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            )
            .putExtra("tab", 0)
            .putExtra("auto", auto)

    // Notification ids are job-stable so progress edits the same row in place.
    private fun id(r: JobRecord) = r.id.hashCode()

    /**
     * Show [r]'s current progress, replacing its notification. Called on
     * receipt and again on every progress tick. Does nothing for a settled job
     * (the terminal notice comes from [finished]) or when notifications are
     * not allowed.
     *
     * A held job and a queued job that waits for firmware are always shown;
     * other progress only when the user opted into print notifications.
     */
    @Synchronized
    fun progress(r: JobRecord) {
        if (r.isTerminal) return
        // Platform permission first: on SDK 33+ the OS would swallow the
        // notification without it.
        if (!allowed()) return
        val held = r.state == JobState.Held
        val stuck = held ||
            (r.state == JobState.Queued && r.messageKey == "job.fwneeded")
        // This is checked before ensureChannel, so skipped progress updates never create the
        // channel.
        if (!stuck && !Driver.settings.notifyOnPrint) return
        ensureChannel()
        // A held job's message says why; a queued one shows its message key;
        // a normal run shows the page count.
        val text = when {
            r.state == JobState.Held ->
                r.message.ifEmpty { L10n.t("job.held") }
            r.state == JobState.Queued && r.messageKey.isNotEmpty() ->
                L10n.t(r.messageKey)
            // Example: pages 5 and pagesPrinted 2 give the printing text, a dot, then status.pages
            // filled with 2 and 5.
            r.pages > 0 ->
                L10n.t("job.printing") + " · " + L10n.f("status.pages", r.pagesPrinted, r.pages)
            else -> L10n.t("job.printing")
        }
        // Because setOnlyAlertOnce is !held, a held job alerts again on every update. Other jobs
        // alert only on their first post under this id.
        val n = Notification.Builder(Driver.ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setColor(0xFF7A2076.toInt())
            .setContentTitle(r.name)
            .setContentText(text)
            .setSubText(L10n.t("notify.tap"))   // names what tapping does
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setOngoing(true)      // can not be swiped away mid-job by accident
            .setOnlyAlertOnce(!held)
            .setContentIntent(open())
            .apply {
                // The determinate bar only describes printing; a held job
                // does not get one.
                if (r.pages > 0 && !held) setProgress(r.pages, r.pagesPrinted, false)
            }
            .build()
        // Progress is cosmetic; a rejected notify is contained here.
        runCatching { nm.notify(id(r), n) }
    }

    /**
     * Retire [r]'s progress notification once the job settles and, unless it
     * printed or was canceled, post a failure notice in its place.
     *
     * Cancelled unconditionally: it also clears a progress row when
     * notifications are no longer allowed, so nothing is stranded.
     */
    @Synchronized
    fun finished(r: JobRecord, res: JobResult) {
        runCatching { nm.cancel(id(r)) }
        if (!allowed()) return
        // Printed and canceled jobs end silently; only other outcomes leave a notice.
        if (res.outcome == JobOutcome.Printed || res.outcome == JobOutcome.Canceled) return
        ensureChannel()
        // Example: an empty messageKey with res.message "timeout" gives the job.failed text, then
        // " – timeout".
        val why = L10n.t(r.messageKey.ifEmpty { "job.failed" }) +
            if (res.message.isNotEmpty()) " – ${res.message}" else ""
        val n = Notification.Builder(Driver.ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setColor(0xFFC62828.toInt())
            .setCategory(Notification.CATEGORY_ERROR)
            .setContentTitle(r.name)
            .setContentText(why)
            .setStyle(Notification.BigTextStyle().bigText(why))
            .setAutoCancel(true)
            .setContentIntent(open())
            .build()
        // This uses the same id as the progress row, so the notice takes its place. Unlike that
        // row it is not ongoing and clears on tap.
        runCatching { nm.notify(id(r), n) }
    }
}
