package com.calvetor.np2900w.core

/** What [StatusWindowPolicy.tick] asks of the status window. */
enum class WindowAction { None, Close }
