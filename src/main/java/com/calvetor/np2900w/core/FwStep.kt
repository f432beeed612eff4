package com.calvetor.np2900w.core

/** The printer-side steps of a firmware update. */
enum class FwStep { Checking, Uploading, Verifying, Restarting }
