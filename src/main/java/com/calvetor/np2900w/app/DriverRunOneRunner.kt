package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.PrintSettings

/**
 * Returns [Settings.printSettings] bound to the current [settings] object, so each call yields a
 * fresh [PrintSettings] snapshot of it.
 */
fun Driver.runnerPrintSettings(): () -> PrintSettings = settings::printSettings
