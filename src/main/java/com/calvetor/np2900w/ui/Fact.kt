package com.calvetor.np2900w.ui

import androidx.compose.ui.graphics.Color

/**
 * A labelled value row, with an optional color for the value.
 */
data class Fact(val label: String, val value: String, val color: Color?)
