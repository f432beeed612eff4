package com.calvetor.np2900w.ui

import androidx.compose.ui.graphics.Color
import com.calvetor.np2900w.core.PaperReading

/**
 * Everything the status UI needs to display.
 */
data class StatusModel(
    val mode: HeroMode,
    val accent: Color,
    val title: String,
    val sub: String,
    val wifi: Boolean,
    val wifiFlow: Boolean,
    val usb: Boolean,
    val cloud: Boolean = false,
    val cloudJob: Boolean = false,
    // Progress bar.
    val showBar: Boolean,
    val fraction: Float,
    val indeterminate: Boolean,
    val barMoving: Boolean,
    val pagesText: String,
    // Cancel row.
    val cancelId: String?,
    val cancelEnabled: Boolean,
    val hold: String?,
    val factsLeft: List<Fact>,
    val factsRight: List<Fact>,
    val queue: List<QueueLine>,
    val more: Int = 0,
    val continueId: String? = null,
    val trayGate: Boolean = false,
    val paper: PaperReading = PaperReading.NONE,
)
