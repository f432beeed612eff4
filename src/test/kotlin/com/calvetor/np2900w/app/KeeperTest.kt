package com.calvetor.np2900w.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.print.PrintJobInfo
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.app.PrintServiceTest.Companion.twoPages
import com.calvetor.np2900w.app.PrintServiceTest.Companion.until
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.PrintSpooler
import com.calvetor.np2900w.stubs.StandInPrinter
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeeperTest {

    /** While a job prints the keeper holds the app in the foreground and the job shows its progress;
     *  a job the printer refuses leaves a failure notice. */
    @Test
    fun keeperAndNotices() {
        val out = Files.createTempDirectory("pages").toFile()
        StandInPrinter("127.0.0.51", out).start().use { printer ->
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            AppHost.savePrinter(app, printer)
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            val service = Robolectric.buildService(NpPrintService::class.java).create().get()
            val spooler = PrintSpooler(service)
            val id = service.generatePrinterId(printer.serial)
            val pdf = twoPages(File(out, "doc.pdf"))

            val job = spooler.queue(id, pdf, 2)
            // The keeper is built only after the app has asked for a service start, and that exact
            // intent is replayed into it.
            until { shadowOf(app).peekNextStartedService() != null }
            // The system starts the service Driver asked for in the foreground.
            val keeper = Robolectric.buildService(PrintKeeper::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
            assertTrue(shadowOf(keeper).lastForegroundNotification != null)
            until { nm.allNotifications.any { it.channelId == "jobs_live" } }
            until { spooler.job(job).state == PrintJobInfo.STATE_COMPLETED }
            // Once the job is done, the keeper stops itself and leaves the foreground.
            until { shadowOf(keeper).isStoppedBySelf }
            assertTrue(shadowOf(keeper).isForegroundStopped)

            // With trayGate set, the printer refuses the next job, which must end FAILED.
            printer.trayGate = true
            val refused = spooler.queue(id, pdf, 2)
            until { spooler.job(refused).state == PrintJobInfo.STATE_FAILED }
            until { nm.allNotifications.any { it.category == Notification.CATEGORY_ERROR } }
            // single() throws unless exactly one notice remains, so the first job's live notice
            // must be gone by now.
            val notice = nm.allNotifications.single()
            assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Tray OK"))
            assertEquals(pdf.name, notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        }
    }
}
