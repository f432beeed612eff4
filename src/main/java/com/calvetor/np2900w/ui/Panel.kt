package com.calvetor.np2900w.ui

/** Which panel is open; [None] when no panel is shown. */
enum class Panel { None, Jobs, Bell, Lang }
