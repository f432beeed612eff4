package com.calvetor.np2900w.core

/** Whether the status window is on screen. */
enum class WindowPlace { Shown, Hidden }
