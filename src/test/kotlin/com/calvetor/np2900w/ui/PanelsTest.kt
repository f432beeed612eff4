package com.calvetor.np2900w.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.MainActivity
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.JobState
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.StandInPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

/** Jobs 8 and 9: the Jobs panel per printer, Retry, and the Bell's notices. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")   // both groups on screen
class PanelsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun failedJobsShowPerPrinterAndInTheBellAndARetryPrints() {
        // Printers too old to take a job (proto 0): both jobs fail.
        var a = StandInPrinter("127.0.0.41", tmp.newFolder(), proto = 0).start()
        var b = StandInPrinter("127.0.0.42", tmp.newFolder(), proto = 0).start()
        try {
            AppHost.savePrinter(ctx, a)
            AppHost.wifiOnLoopback(ctx)
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            shadowOf(cm).setLinkProperties(cm.activeNetwork!!, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.40/29")) })
            ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)).use { try {
                rule.start(a.serial.takeLast(4))
                rule.waitFor { Driver.directory.net(b.serial) != null }
                AppHost.printPdf(ctx, "pic", serials = listOf(a.serial, b.serial))
                rule.waitFor { Driver.jobs.value.count { it.state == JobState.Failed } == 2 }
                val failed = L10n.f("bell.failed", "pic")

                // The Bell counts the second printer's; the first's came in seen, the Status tab showing it.
                rule.waitFor { hasText("1").matches(rule.header(1).fetchSemanticsNode()) }
                rule.tap(rule.header(1))
                rule.onAllNodesWithText(failed).assertCountEquals(2)
                rule.tap(rule.onNodeWithText(L10n.t("bell.readall")))
                rule.onAllNodesWithText(L10n.t("bell.readall")).assertCountEquals(0)
                // A failed notice's row opens the Jobs panel: one group per printer, each with its failed job.
                rule.tap(rule.onAllNodesWithText(failed)[0])
                rule.onNodeWithText(L10n.t("jobs.title").uppercase(L10n.locale)).assertExists()
                rule.onAllNodesWithText(L10n.t("jobs.count.one"), useUnmergedTree = true).assertCountEquals(2)

                b.close()
                b = restart(b)
                // The second group is the other printer's: its job prints again there.
                rule.tap(rule.onAllNodesWithText(L10n.t("job.retry"))[1])
                rule.waitFor { b.outDir.list()!!.isNotEmpty() }
                // Printed, the job leaves the panel: one group is left.
                rule.waitFor { rule.onAllNodesWithText(L10n.t("jobs.count.one"), useUnmergedTree = true).fetchSemanticsNodes().size == 1 }

                rule.waitFor { hasText("1").matches(rule.header(1).fetchSemanticsNode()) }
                rule.tap(rule.header(1))
                rule.onAllNodesWithText(L10n.f("bell.printed", "pic")).assertCountEquals(1)
                rule.tap(rule.onNodeWithText(L10n.t("bell.clear")))
                rule.onAllNodesWithText(L10n.f("bell.printed", "pic")).assertCountEquals(0)
                rule.onAllNodesWithText(failed).assertCountEquals(1)

                // The chosen printer prints: on the Status tab the count stays, on another it rises by one.
                rule.tap(rule.header(1))
                a.close()
                a = restart(a)
                for ((n, count) in listOf(1 to "", 2 to "1")) {
                    if (n == 2) rule.tap(rule.onNodeWithText(L10n.t("nav.printer"), useUnmergedTree = true))
                    AppHost.printPdf(ctx, "pic$n", serials = listOf(a.serial))
                    rule.waitFor { Driver.jobs.value.any { it.name == "pic$n" && it.state == JobState.Printed } }
                    rule.mainClock.advanceTimeBy(1_000)
                    assertEquals(count, rule.header(1).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: "")
                }
            } catch (e: Throwable) {
                e.printStackTrace(System.out)
                println(runCatching { rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE) }.getOrNull())
                println(runCatching { Driver.logFile.readText() }.getOrNull())
                throw e
            } }
        } finally {
            a.close(); b.close()
        }
    }
}

/** The printer on [old]'s address, now taking jobs, once the app has let go of the old one's port. */
private fun restart(old: StandInPrinter): StandInPrinter {
    repeat(100) {
        val p = StandInPrinter(old.addr, old.outDir)
        try { return p.start() } catch (e: java.net.BindException) { p.close(); Thread.sleep(200) }
    }
    error("${old.addr} stays bound")
}

/** Job 10: the language chip, kept across a restart; Auto follows the system; Arabic lays out right to left. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")   // the whole language list on screen
class LanguageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun aPickedLanguageIsShownAndKeptAutoFollowsTheSystemArabicIsRightToLeft() {
        val launch = { ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java)) }
        launch().use {
            rule.start(L10n.t("nav.settings"))
            rule.tap(rule.header(2))
            rule.tap(rule.onNodeWithText("Tiếng Việt"))
            assertEquals("vi", Driver.settings.language)
        }
        val vi = L10n.t("nav.settings")
        launch().use {
            rule.start(vi)
            assertNotEquals("Settings", vi)
            Locale.setDefault(Locale.CHINA)
            rule.tap(rule.header(2))
            rule.tap(rule.onNodeWithText(L10n.t("settings.lang.auto")))
            assertEquals("", Driver.settings.language)
            assertEquals("zh", L10n.code)
            rule.onNodeWithText(L10n.t("nav.settings"), useUnmergedTree = true).assertExists()
            rule.tap(rule.header(2))
            rule.tap(rule.onNodeWithText("العربية"))
            assertTrue(L10n.rtl)
            val left = { key: String -> rule.onNodeWithText(L10n.t(key), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.left }
            assertTrue(left("nav.jobs") > left("nav.about"))
        }
    }
}

/** Waits, the clock moved on by hand, until the app shows [text] and its splash has played. */
internal fun ComposeTestRule.start(text: String) {
    AppHost.waitForText(this, text)
    mainClock.advanceTimeBy(3_000)
}

internal fun ComposeTestRule.waitFor(ms: Long = 30_000, cond: () -> Boolean) = AppHost.waitUntil(this, ms, cond)

internal fun ComposeTestRule.shows(text: String) = AppHost.shown(this, text) > 0

internal fun ComposeTestRule.tap(node: SemanticsNodeInteraction) {
    node.performClick()
    mainClock.advanceTimeBy(500)
}

/** The header's round buttons, left to right: Jobs, Bell, language. */
internal fun ComposeTestRule.header(i: Int): SemanticsNodeInteraction {
    val (bottom, wide) = with(density) { 86.dp.toPx() to 150.dp.toPx() }
    val ids = onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { !it.boundsInRoot.isEmpty && it.boundsInRoot.bottom < bottom && it.boundsInRoot.width < wide }
        .sortedBy { it.boundsInRoot.left }.map { it.id }
    return onNode(SemanticsMatcher("header button $i") { it.id == ids[i] })
}
