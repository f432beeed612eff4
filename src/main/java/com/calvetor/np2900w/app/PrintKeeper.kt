package com.calvetor.np2900w.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import com.calvetor.np2900w.R
import com.calvetor.np2900w.core.Log
import com.calvetor.np2900w.ui.L10n

/**
 * Foreground service that keeps the app running, with a partial wake lock and
 * a Wi-Fi lock, while jobs wait and print. Started with [start], stopped with
 * [stop]. If Android does not let it run in the foreground, the jobs simply
 * proceed without it.
 */
class PrintKeeper : Service() {

    /**
     * These are held by this instance only and reset to null once released, so acquireLocks can
     * take fresh ones.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onCreate() {
        super.onCreate()
        // The service can be created before the app has initialised its
        // singletons.
        Driver.init(this)
        L10n.init(Driver.settings.language)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Lifecycle callbacks and the posted start and stop blocks all run on the main thread, so
        // the companion flags need no locking. Once here, the pending start has landed.
        starting = false
        try {
            // startForeground runs even if stop() already came, since the system fails an app
            // whose startForegroundService never reaches it.
            val n = notification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(
                    NOTIFICATION_ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
                )
            else startForeground(NOTIFICATION_ID, n)
        } catch (e: Exception) {
            // The system refused; the jobs proceed without the keeper.
            // Forget the handle, dismiss.
            Log.warn("keeper: Android did not let the app run in the foreground " +
                "(${e.javaClass.simpleName}: ${e.message})")
            // Clearing instance lets a later start() try again.
            instance = null
            stopSelf(); return START_NOT_STICKY
        }
        instance = this
        acquireLocks()
        // A stop() that ran before this start landed found no instance to finish, so its wanted =
        // false is honoured here.
        if (!wanted) { finish(); return START_NOT_STICKY }
        Log.info("keeper: in the foreground while jobs wait and print")
        return START_NOT_STICKY
    }

    private fun acquireLocks() {
        // The wake lock is not reference counted and is capped at 6 h (21,600,000 ms), so one
        // release frees it and a missed stop still ends it.
        if (wakeLock == null) runCatching {
            wakeLock = getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "np2900w:print")
                .apply { setReferenceCounted(false); acquire(6 * 60 * 60 * 1000L) }
        }
        // The Wi-Fi lock has no timeout; only releaseLocks drops it.
        if (wifiLock == null) runCatching {
            @Suppress("DEPRECATION")
            wifiLock = applicationContext.getSystemService(WifiManager::class.java)!!
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "np2900w:print")
                .apply { setReferenceCounted(false); acquire() }
        }
    }

    private fun releaseLocks() {
        // isHeld covers the case where the wake lock's timeout already released it.
        runCatching { wakeLock?.let { if (it.isHeld) it.release() } }
        runCatching { wifiLock?.let { if (it.isHeld) it.release() } }
        wakeLock = null; wifiLock = null
    }

    private fun finish() {
        // The identity check stops a finishing older service from clearing a newer instance.
        if (instance === this) instance = null
        releaseLocks()
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
        Log.info("keeper: no more work - the app leaves the foreground")
    }

    // The OS can tear the service down early; never leak one of the locks
    // past its own death.
    override fun onDestroy() { if (instance === this) instance = null; releaseLocks(); super.onDestroy() }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Low importance keeps the long-lived keeper notice silent.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL, L10n.t("keep.channel"), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 1,
            Notifier.statusIntent(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setColor(0xFF7A2076.toInt())
            .setContentTitle(L10n.t("keep.title"))
            .setContentText(L10n.t("keep.text"))
            .setStyle(Notification.BigTextStyle().bigText(L10n.t("keep.text")))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)      // swiping it would defeat the purpose
            .setContentIntent(open)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "jobs_keep"
        private const val NOTIFICATION_ID = 0x2900  // "2900" keeper

        private var instance: PrintKeeper? = null
        // A startForegroundService call is only promised to foreground later;
        // without this flag every start in that window would mint another one.
        private var starting = false
        // Target state, decided on the main thread when the posted call runs,
        // so the last call wins.
        private var wanted = false

        // Own handler so callers never have to think about threads.
        private val main = Handler(Looper.getMainLooper())

        /**
         * This returns whether the block was queued on the main looper, not whether the service
         * started.
         */
        fun start(ctx: Context): Boolean =
            main.post {
                wanted = true
                // If the service is running or already requested, only wanted changes, and the
                // later onStartCommand reads it.
                if (instance != null || starting) return@post
                try {
                    starting = true
                    ctx.applicationContext.startForegroundService(
                        Intent(ctx.applicationContext, PrintKeeper::class.java))
                } catch (e: Exception) {
                    // starting is cleared so a later start() can retry.
                    starting = false
                    // The job goes on without the guarantee.
                    Log.warn("keeper: not started (${e.javaClass.simpleName}: ${e.message}) " +
                        "- jobs run while Android lets the app run")
                }
            }

        fun stop(): Boolean =
            main.post {
                wanted = false
                // With no instance yet, a pending start sees wanted = false in onStartCommand and
                // finishes.
                instance?.finish()
            }
    }
}
