package com.calvetor.np2900w.ui

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvetor.np2900w.MainActivity
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.RemoteWire
import com.calvetor.np2900w.stubs.AppHost
import com.calvetor.np2900w.stubs.StandInPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The Printer tab's remote-office card on a LAN printer, as a user runs it: on and off, and an
 * invite made and withdrawn; then, with an old printer beside it, the firmware's refusal. The app's
 * Driver lives once per JVM, so the device ops are a class of their own below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")   // a tall screen: the Printer tab shows the card without scrolling
class RemoteOfficeTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun onOffAndInvite() {
        StandInPrinter("127.0.0.65", tmp.newFolder()).start().use { printer ->
        StandInPrinter("127.0.0.66", tmp.newFolder(), proto = 3).start().use { old ->
            val ui = Card(rule)
            ui.launch(printer, "127.0.0.64/30") {
                // Off at first; on after the confirm, with the printer's state read back.
                ui.see(L10n.t("remote.off.explain"))
                ui.tap(L10n.t("switch.off"))
                ui.answer()
                ui.see(L10n.t("remote.state.connecting"))
                ui.see(L10n.f("remote.support", printer.printerId.chunked(4).joinToString("-")))
                ui.see(L10n.f("remote.devices.title", 0))
                assertTrue(printer.rmOn)

                // Share for 1 hour: the copied link is the QR's, and names this printer; Cancel withdraws it.
                val invite = ui.share(L10n.t("remote.dur.1h"))
                assertEquals(printer.printerId, invite.printerId)
                assertArrayEquals(printer.publicKey, invite.printerKey)
                assertTrue(printer.inviteOpen)
                ui.tap(L10n.t("remote.cancel"))
                ui.until { !printer.inviteOpen }

                // Off again, without wiping.
                ui.tap(L10n.t("switch.on"))
                ui.answer()
                ui.see(L10n.t("remote.off.explain"))
                assertFalse(printer.rmOn)

                // A printer with protocol 3 has no remote office: the app refuses before asking it.
                ui.until { Driver.directory.net(old.serial) != null }
                val e = runCatching { runBlocking { Driver.office(old.serial) { it.rmGet() } } }.exceptionOrNull()
                assertTrue(e is UnsupportedOperationException)
                assertEquals("the printer's firmware has no remote printing", e!!.message)
            }
        }
        }
    }
}

/** The card's device ops on two devices joined through its invites; off with wipe at the end. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")   // a tall screen: the Printer tab shows the card without scrolling
class RemoteOfficeDevicesTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun extendBlockUnblockRemoveWipe() {
        StandInPrinter("127.0.0.61", tmp.newFolder()).start().use { printer ->
            printer.rmOn = true
            val ui = Card(rule)
            ui.launch(printer, "127.0.0.60/30") {
                // Two devices join with the card's invites (15 minutes); the sheet sees each join.
                for ((name, fp) in listOf("Anna" to ByteArray(8) { 1 }, "Ben" to ByteArray(8) { 2 })) {
                    val invite = ui.share(L10n.t("remote.dur.15m"))
                    printer.admit(fp, 2, name, invite.code)
                    ui.see(L10n.f("share.joined", name))
                    ui.tap(L10n.t("remote.done"))
                }
                ui.see(L10n.f("remote.devices.title", 2))
                ui.see("Ben")
                ui.see(L10n.f("remote.left.min", 15))

                // Extend Anna's (the first) by 1 hour: under an hour is left, counted in minutes.
                ui.tap(L10n.t("remote.extend"), substring = true)
                ui.tap(L10n.t("remote.dur.1h"))
                ui.see(L10n.f("remote.left.min", 60))

                // Block Ben (the second): marked blocked, offered Unblock; then unblocked again.
                ui.tap(L10n.t("remote.block"), index = 1)
                ui.answer()
                ui.see(L10n.t("remote.dev.blocked"))
                ui.tap(L10n.t("remote.unblock"))
                ui.until { ui.count(L10n.t("remote.dev.blocked")) == 0 }
                assertEquals(2, ui.count(L10n.t("remote.block")))

                // Remove Ben: one device is left.
                ui.tap(L10n.t("remote.remove"), index = 1)
                ui.answer()
                ui.see(L10n.f("remote.devices.title", 1))
                ui.until { ui.count("Ben") == 0 }

                // Off with wipe: the printer keeps no devices.
                ui.tap(L10n.t("switch.on"))
                ui.answer(item = 0)
                ui.see(L10n.t("remote.off.explain"))
                assertTrue(runBlocking { Driver.office(printer.serial) { it.rmGet() } }.first!!.devices.isEmpty())
            }
        }
    }
}

/** A user at the Printer tab: looks, taps, answers the card's dialogs. */
private class Card(val rule: ComposeTestRule) {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    fun launch(printer: StandInPrinter, wifi: String, story: () -> Unit) {
        AppHost.savePrinter(ctx, printer)
        AppHost.wifiOnLoopback(ctx, wifi)
        ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("tab", 1)).use {
            see(L10n.t("remote.office.title"))
            rule.mainClock.advanceTimeBy(3_000)   // the splash plays out
            story()
        }
    }

    /** Share for [duration]: the QR shows, and Copy link hands over the invite it encodes. */
    fun share(duration: String): RemoteWire.Invite {
        tap(L10n.t("remote.share"))
        tap(duration)
        tap(L10n.t("remote.qr.make"))
        tap(L10n.t("remote.qr.copy"))
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        return RemoteWire.parseInvite(clip.getItemAt(0).text.toString())!!
    }

    /** Answers the dialog the last tap opened with its positive button, first ticking [item] if given. */
    fun answer(item: Int? = null) {
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        item?.let { shadowOf(dialog).clickOnItem(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    fun count(text: String) = AppHost.shown(rule, text)

    fun see(text: String) = AppHost.waitForText(rule, text)

    fun tap(text: String, substring: Boolean = false, index: Int = 0) = AppHost.tap(rule, text, substring, index)

    fun until(cond: () -> Boolean) = AppHost.waitUntil(rule, cond = cond)
}
