/*
 * STAND-IN for the phone that hosts the app: Robolectric plays Android, and this class plays the
 * part of the launcher that starts MainActivity. It starts a stand-in printer on a loopback
 * address, saves that address as the app's printer (the setting that points the app at this
 * machine), puts the host's Wi-Fi on the loopback network so that the app's own subnet scan finds
 * the stand-ins, launches MainActivity (with the intent extra `tab` when -Dnp.tab is given) and
 * writes what the screen shows: the text of the Compose semantics tree, and where Robolectric's
 * native graphics load (x86_64), a PNG of the window.
 *
 * Start:  bash stubs/start [tab]      (see README.md)
 */
package com.calvetor.np2900w.stubs

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.MainActivity
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.FilePrint
import com.calvetor.np2900w.app.Settings
import com.calvetor.np2900w.core.NplClient
import com.calvetor.np2900w.core.NplSpec
import com.calvetor.np2900w.core.PaperFit
import com.calvetor.np2900w.core.RemoteNet
import com.calvetor.np2900w.core.RemoteWire
import com.calvetor.np2900w.core.TcpNplLink
import com.calvetor.np2900w.ui.L10n
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val out = File(System.getProperty("np.out", "target/app-host")).apply { mkdirs() }
        StandInPrinter(System.getProperty("np.printer", "127.0.0.2"), File(out, "pages")).start().use { printer ->
            launch(rule, printer, tab = System.getProperty("np.tab")?.toInt()) { scenario ->
                val text = rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE)
                File(out, "screen.txt").writeText(text)
                println(text)
                println("wrote ${File(out, "screen.txt").absolutePath}")
                if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity { a ->
                    val v = a.window.decorView
                    val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bitmap))
                    val png = File(out, "screen.png")
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("wrote ${png.absolutePath}")
                }
            }
        }
    }

    companion object {
        /**
         * Starts the app as a user does, its printer [printer] on the host's Wi-Fi [subnet], on the
         * tab given; once the printer shows and the splash has played, runs [body].
         */
        fun launch(rule: ComposeTestRule, printer: StandInPrinter, subnet: String = "127.0.0.1/29", tab: Int? = null,
                   body: (ActivityScenario<MainActivity>) -> Unit) {
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            savePrinter(ctx, printer)
            wifiOnLoopback(ctx, subnet)
            val intent = Intent(ctx, MainActivity::class.java)
            tab?.let { intent.putExtra("tab", it) }
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                // The printer's serial shows on the Status and Printer tabs; on the others, the app has reached it.
                if ((tab ?: 0) < 2) waitForText(rule, printer.serial.takeLast(4))
                else waitUntil(rule) { Driver.board.value?.serial.equals(printer.serial, true) }
                rule.mainClock.advanceTimeBy(3_000)   // the splash plays out
                body(scenario)
            }
        }

        init {
            // The phone is an arm64 one, as the app's LibreOffice is built for (OfficeConverter.available).
            System.setProperty("os.arch", "aarch64")
        }

        /** The app's saved printer: its serial and the loopback address it answers on. */
        fun savePrinter(ctx: Context, printer: StandInPrinter) = Settings(ctx).run {
            printerSerial = printer.serial
            printerIp = printer.addr
        }

        /** The host's Wi-Fi: the active network, on [subnet] (127.0.0.1/29: a scan covers 127.0.0.2 to 127.0.0.6). */
        fun wifiOnLoopback(ctx: Context, subnet: String = "127.0.0.1/29") {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(net, caps)
            shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress(subnet)) })
        }

        /**
         * Shares [p] through a stand-in relay on [addr] with its remote office on: the stand-in
         * release server there lists the relay's door (signed), and RemoteNet's setting points
         * vendor.example at them. Runs [block], then stops both.
         */
        fun <T> throughRelay(p: StandInPrinter, addr: String, block: () -> T): T {
            val doors = """{"product":"NP2900W-RELAY","v":1,"doors":[{"url":"wss://relay.vendor.example:8443/v1","prio":1}]}"""
            return StandInRelease(addr, 80).put("relay/doors.json", doors.toByteArray()).start().use {
                StandInRelay(addr, 8443).attach(p).start().use {
                    RemoteNet.vendorAt = "$addr:80"
                    office(p) { it.rmSet(NplSpec.RM_ON) }
                    block()
                }
            }
        }

        /** Runs [op] on the printer's remote office, as its own LAN app does. */
        fun <T> office(p: StandInPrinter, op: suspend (NplClient) -> T): T = runBlocking {
            TcpNplLink.connect(p.addr).use { link -> link.client.hello("office"); link.client.auth(); op(link.client) }
        }

        /** A fresh invite of the printer's office, as the link it shares. */
        fun invite(p: StandInPrinter): String =
            office(p) { it.rmInvite(NplSpec.DUR_FOREVER).first!! }.let { RemoteWire.Invite(it.id, it.key, it.code).webLink }

        /** Taps the Status tab's file button (again while the splash still takes the tap) until the
         *  app asks the system's picker, which answers with [files]. */
        fun pickFiles(rule: ComposeTestRule, sc: ActivityScenario<MainActivity>, vararg files: File) {
            var asked: ShadowActivity.IntentForResult? = null
            rule.waitUntil(10_000) {
                rule.onAllNodesWithText(L10n.t("file.title")).onFirst().performClick()
                rule.mainClock.advanceTimeBy(500)
                sc.onActivity { asked = shadowOf(it).nextStartedActivityForResult }
                asked != null
            }
            val uris = files.map { Uri.fromFile(it) }
            val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            sc.onActivity { shadowOf(it).receiveResult(asked!!.intent, Activity.RESULT_OK, Intent().apply { clipData = clip }) }
        }

        /** Hands a blank A4 PDF of [pages] named [name] to [serials], as the sheet's Print does. */
        fun printPdf(ctx: Context, name: String, pages: Int = 1, serials: List<String> = listOf(Driver.settings.printerSerial)) {
            val f = File(ctx.cacheDir, "$name.pdf")
            PDDocument().use { d -> repeat(pages) { d.addPage(PDPage(PDRectangle.A4)) }; d.save(f) }
            FilePrint.submit(FilePrint.Picked(PaperFit.Kind.Pdf, name, listOf(f), pages), null, 1, serials = serials)
        }

        /** The dark pixels of a page the stand-in printer wrote, counted on every other row and column. */
        fun darkPixels(page: File): Int {
            val img = ImageIO.read(page)
            return (0 until img.height step 2).sumOf { y -> (0 until img.width step 2).count { x -> img.getRGB(x, y) and 0xFF < 128 } }
        }

        /** Waits in real time, up to [ms], until [what] holds; a time-out names the app's last log lines. */
        fun waitFor(ms: Long = 60_000, what: () -> Boolean) {
            val end = System.nanoTime() / 1_000_000 + ms
            while (!what()) {
                assertTrue("timed out\n" + Driver.logFile.readLines().takeLast(40).joinToString("\n"), System.nanoTime() / 1_000_000 < end)
                Thread.sleep(50)
            }
        }

        /** How many places on the screen show [text]. */
        fun shown(rule: ComposeTestRule, text: String) =
            rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().size

        /** Waits, as a user looks, until [text] shows somewhere on the screen. */
        fun waitForText(rule: ComposeTestRule, text: String, ms: Long = 30_000) = waitUntil(rule, ms) { shown(rule, text) > 0 }

        /** Once [text] shows, taps the [index]th place that shows it (the whole text unless [substring]). */
        fun tap(rule: ComposeTestRule, text: String, substring: Boolean = false, index: Int = 0) {
            waitForText(rule, text)
            rule.onAllNodesWithText(text, substring)[index].performClick()
        }

        /**
         * Waits until [cond] holds. The app's screens poll for ever (the printer, the directory), so
         * Compose is never idle: its clock is moved on by hand, a tenth of a second a look, while the
         * app's threads run in real time. On a time-out, prints the app's log and the screen.
         */
        fun waitUntil(rule: ComposeTestRule, ms: Long = 30_000, cond: () -> Boolean) = try {
            rule.mainClock.autoAdvance = false
            rule.waitUntil(ms) { rule.mainClock.advanceTimeBy(100); cond() }
        } catch (e: Throwable) {
            if (Driver.logFile.exists()) println(Driver.logFile.readText())
            println(rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))
            throw e
        }
    }
}
