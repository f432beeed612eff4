/*
 * Builds the cloud status card from the board info and the remote record for the configured
 * printer serial, returning null when not in cloud-only mode. The health grade, the busy flag and
 * the status word are derived in turn and combined into StatusLogic.Cloud.
 */
package com.calvetor.np2900w.ui

import androidx.compose.ui.graphics.Color
import com.calvetor.np2900w.app.Driver
import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.HealthGrade
import com.calvetor.np2900w.core.RemoteBook

/**
 * The home status card in cloud-only mode.
 */
object CloudStatus {
    fun of(board: BoardInfo?): StatusLogic.Cloud? {
        if (!Driver.cloudOnly()) return null
        val printer = RemoteBook.bySerial(Driver.settings.printerSerial)
        val event = printer?.let { Driver.remote.last(it.id) }
        val link = printer?.let { Driver.remote.link(it.id) }
        // A missing board forces Down; with no printer or no link the grade is Unknown.
        val grade = when {
            board == null -> HealthGrade.Down
            link != null -> link.grade ?: HealthGrade.Unknown
            else -> HealthGrade.Unknown
        }
        // "Printing" overrides the grade unless the board is gone.
        val busy = board != null && link?.busy == true
        // When the word is empty, the link line reads just "MTC Cloud".
        val word = when {
            busy -> L10n.t("state.printing")
            grade != HealthGrade.Unknown -> RemoteText.grade(grade)
            else -> ""
        }
        return StatusLogic.Cloud(
            whyKey = RemoteText.cloudWhy(printer, event?.why),
            link = "MTC Cloud" + if (word.isEmpty()) "" else "  ·  $word",
            linkColor = if (grade == HealthGrade.Unknown || busy) Color(0xFF1F7A34) else RemoteText.gradeColor(grade),
            left = printer?.takeUnless { it.lost }?.let { RemoteText.leftLine(it) }
        )
    }
}
