/*
 * Bound service that runs LibreOffice jobs sent as Messenger messages on one background
 * HandlerThread, so jobs run one at a time in arrival order. Each MSG_JOB goes through run, which
 * unpacks bundled assets when the install stamp has changed, starts LibreOfficeKit, then either
 * saves the input document as PDF or runs the macro at OfficeLayout.MACRO_URL. Every handled job
 * answers the sender's replyTo with MSG_DONE carrying the pid, timings and any error text.
 */
package com.calvetor.np2900w.office

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.calvetor.np2900w.core.OfficeLayout
import java.io.File
import org.libreoffice.kit.LibreOfficeKit
import org.libreoffice.kit.Office

/**
 * Runs LibreOffice jobs received over a [Messenger]. A job is one message that
 * says what to do; the reply is one message with the result or the error.
 */
class OfficeService : Service() {
    private lateinit var thread: HandlerThread
    private lateinit var messenger: Messenger

    override fun onCreate() {
        super.onCreate()
        thread = HandlerThread("np2900w.libreoffice").also { it.start() }
        val handler = Handler(thread.looper) { message ->
            if (message.what == MSG_JOB) run(message)
            true
        }
        messenger = Messenger(handler)
    }

    /**
     * Clients must set replyTo on their job message to receive the MSG_DONE result.
     */
    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        thread.quitSafely()
        super.onDestroy()
    }

    private fun run(message: Message) {
        // A message without data gets an empty bundle, so the mode is null and the reply carries
        // "no such job".
        val data = message.data ?: Bundle()
        val reply = Bundle()
        reply.putInt(K_PID, Process.myPid())
        val t0 = SystemClock.elapsedRealtime()
        try {
            unpack()
            check(LibreOfficeKit.init(applicationContext)) { "LibreOffice did not start" }
            val handle = LibreOfficeKit.getLibreOfficeKitHandle()
            val office = Office(handle)
            // K_START_MS covers unpacking and LibreOfficeKit startup, while K_MS at the end covers
            // the whole job, failed ones included.
            reply.putLong(K_START_MS, SystemClock.elapsedRealtime() - t0)
            when (data.getString(K_MODE)) {
                MODE_PLAIN -> {
                    val document = office.documentLoad(data.getString(K_IN))
                    if (document == null) reply.putString(K_ERROR, "load: " + (office.error ?: "no document"))
                    else {
                        document.saveAs(data.getString(K_OUT), "pdf", "")
                        document.destroy()
                    }
                }
                MODE_MACRO -> {
                    val status = LoMacro.run(handle, OfficeLayout.MACRO_URL)
                    // trim drops the trailing space when office.error is null, so status 0 gives
                    // "macro: 0".
                    if (status != 1) reply.putString(K_ERROR, ("macro: " + status + " " + (office.error ?: "")).trim())
                }
                else -> reply.putString(K_ERROR, "no such job")
            }
        } catch (t: Throwable) {
            // Catching Throwable means even a failed start still produces a reply with the error
            // text.
            Log.w(TAG, "job: $t")
            reply.putString(K_ERROR, t.toString())
        }
        reply.putLong(K_MS, SystemClock.elapsedRealtime() - t0)
        // A null replyTo sends nothing, and a send to a caller that has gone away is ignored.
        runCatching {
            message.replyTo?.send(Message.obtain(null, MSG_DONE).apply { setData(reply) })
        }
    }

    /**
     * Copies the bundled assets under "unpack" into the data directory, once per
     * install or update of the app.
     */
    private fun unpack() {
        val dataDir = File(applicationInfo.dataDir)
        val info = packageManager.getPackageInfo(packageName, 0)
        // The stamp changes whenever the app is updated or its version name changes, which forces
        // a fresh copy.
        val stamp = info.lastUpdateTime.toString() + ":" + info.versionName
        val mark = File(dataDir, "lo-unpacked")
        // A missing or unreadable mark gives null, which never equals the stamp, so the assets are
        // copied.
        if (runCatching { mark.readText() }.getOrNull() == stamp) return
        copyAssets("unpack", dataDir)
        // The mark is written only after the copy finishes, so an interrupted copy is repeated on
        // the next job.
        mark.writeText(stamp)
    }

    private fun copyAssets(from: String, to: File) {
        val list = assets.list(from) ?: return
        for (name in list) {
            val path = "$from/$name"
            val inner = assets.list(path)
            // An entry with no children is copied as a file; any other entry is recursed into,
            // mirroring the asset tree under the target directory.
            if (inner.isNullOrEmpty()) {
                to.mkdirs()
                assets.open(path).use { input ->
                    File(to, name).outputStream().use { output -> input.copyTo(output) }
                }
            } else copyAssets(path, File(to, name))
        }
    }

    companion object {
        const val MSG_JOB = 1
        const val MSG_DONE = 2

        const val K_MODE = "mode"
        const val K_IN = "in"
        const val K_OUT = "out"
        const val K_PID = "pid"
        const val K_START_MS = "startMs"
        const val K_MS = "ms"
        const val K_ERROR = "error"

        const val MODE_PLAIN = "plain"
        const val MODE_MACRO = "macro"

        private const val TAG = "np2900w.office"
    }
}
