package com.calvetor.np2900w.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.app.FwManager
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.FwLineKind
import com.calvetor.np2900w.core.FwOffer
import com.calvetor.np2900w.core.FwOfferKind
import com.calvetor.np2900w.core.FwPhase
import com.calvetor.np2900w.core.FwUi
import com.calvetor.np2900w.core.MachineState

private val Ink = Color(0xFF2A2A2A)

/** Firmware/update status line below the title. */
@Composable
private fun FirmwareLine(info: BoardInfo?, ui: FwUi) {
    val ctx = LocalContext.current
    val serial = Driver.settings.printerSerial
    // Плату учитываем, только если её серийный совпадает с серийным принтера.
    val board = info?.takeIf { it.serial.equals(serial, ignoreCase = true) }
    // Нет версии от платы — берём последнюю известную версию для этого серийного.
    val shownFw: String = board?.firmware ?: FwManager.lastVersion(serial)
    // The release manifest is looked up by the version actually shown, so it follows the fallback
    // taken when the board gives none.
    val manifest = ui.manifestFor(shownFw)
    // Without a board whose serial matches the printer's, no offer is decided and the line cannot
    // reach an update button.
    val offer = if (board != null) {
        FwOffer.decide(manifest, board,
            rolledBack = ui.rolledBackFor(serial),
            emptyReload = ui.emptyFor(shownFw))
    } else FwOfferKind.Unknown
    // Версия, которую показывает строка.
    val installed: String = info?.firmware ?: FwManager.lastVersion(serial)

    // Что показывает строка — В ОДНОМ месте (FwOffer.kind), а эта функция рисует
    // результат.
    val phase = ui.statusFor(serial)
    // Every flag goes into FwOffer.kind, which returns a single line kind; the when below only
    // turns that kind into text, colour and button.
    val line = FwOffer.kind(running = ui.running,
        remoteUpdating = info?.updating == true, checking = ui.checking,
        done = phase == FwPhase.Done, failed = phase == FwPhase.Failed,
        offered = FwOffer.offered(offer), hasRelease = manifest != null,
        upToDate = offer == FwOfferKind.UpToDate)

    // Defaults used by the kinds that fall through to the else branch: the installed version in
    // Ink, or "–" when it is empty, with no button.
    var button: Pair<String, () -> Unit>? = null; var tall = false
    var color = Ink; var text = installed.ifEmpty { "–" }
    when (line) {
        FwLineKind.UpToDate -> {
            button = null; tall = false
            color = Ink
            text = "$installed  ✓"
        }
        FwLineKind.Done -> {
            color = Mtc.good
            button = null; tall = false
            text = L10n.f("fw.done", ui.doneVersion)
        }
        FwLineKind.Offered -> {
            color = Mtc.deep
            text = "$installed → ${manifest!!.version}"
            when (offer) {
                // Cable notes make the text longer, so tall allows up to three lines in a smaller
                // font instead of one ellipsised line.
                FwOfferKind.CableOnce -> { text = "$text  ·  " + L10n.t("fw.cable.once"); tall = true }
                FwOfferKind.CableOnly -> { text = "$text  ·  " + L10n.t("fw.cable.only"); tall = true }
                else -> {}
            }
            button = offerButton(ctx, offer, info, manifest)
        }
        FwLineKind.Failed -> {
            // Кнопка остаётся — с ней можно повторить. Красный только текст.
            button = offerButton(ctx, offer, info, manifest); tall = true
            color = Mtc.bad; text = FwManager.errorText(ui)
        }
        FwLineKind.Progress -> {
            when (ui.phase) {
                FwPhase.Downloading -> text = L10n.f("fw.downloading", ui.pct)
                FwPhase.Checking -> text = L10n.t("fw.checking")
                FwPhase.Uploading -> text = L10n.f("fw.uploading", ui.pct)
                FwPhase.Verifying -> text = L10n.t("fw.verifying")
                else -> text = L10n.t("fw.restarting")
            }
            color = Mtc.info
            // The cancel button appears only while FwManager.canCancel is true; otherwise the
            // progress line has no button.
            button = if (FwManager.canCancel) {
                L10n.t("fw.cancel") to { FwManager.cancelDownload() }
            } else null
        }
        FwLineKind.OtherUpdating -> {
            color = Mtc.info
            text = L10n.state(MachineState.from(info!!))
        }
        FwLineKind.CheckingRelease -> { color = Mtc.info; text = L10n.t("fw.checking.release") }
        // Остальное — просто версия.
        else -> {}
    }
    // Сбой проверки обновлений — поверх остального, красным.
    if (ui.checkFailed && FwOffer.checkFailedApplies(line)) {
        // When the installed version is empty, head is empty and the line shows only the
        // check-failure text, with no leading separator.
        val head = if (line == FwLineKind.Offered) "$installed → ${manifest!!.version}" else installed
        text = if (head.isNotEmpty()) "$head  ·  " + L10n.t("fw.check.failed")
               else L10n.t("fw.check.failed")
        color = Mtc.bad
        tall = true
    }
    // Плата через удалённое подключение: только версия, без кнопки.
    val relayed = info?.viaRemote == true
    // Applied last, so a relayed board overrides everything above, the check-failure text
    // included: plain version (or "–" when empty), default colour, no button, one line.
    if (relayed) { color = Ink; text = installed.ifEmpty { "–" }; button = null; tall = false }
    Column {
        Row(Modifier.fillMaxWidth().heightIn(min = 40.dp).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            BasicText(L10n.t("printer.firmware"),
                modifier = Modifier.padding(end = 10.dp),
                style = TextStyle(color = Mtc.muted, fontSize = 12.5.sp),
                maxLines = 1)
            BasicText(text,
                modifier = Modifier.weight(1f),
                style = TextStyle(color = color, fontSize = if (tall) 11.5.sp else 12.5.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End),
                maxLines = if (tall) 3 else 1, overflow = TextOverflow.Ellipsis)
            if (button != null) {
                val (bt, ba) = button
                SmallButton(bt, Modifier.padding(start = 8.dp)) { ba() }
            }
            // Ручная перепроверка обновлений.
            if (!relayed && FwOffer.refreshVisible(info, ui)) {
                // Disabled while a check is running, so a second check cannot be started from
                // here.
                RefreshButton(enabled = !ui.checking) { FwManager.refreshNow() }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Mtc.line))
    }
}
