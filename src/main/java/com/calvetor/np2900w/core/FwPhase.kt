package com.calvetor.np2900w.core

/** Pipeline stage of a firmware update. */
enum class FwPhase { Idle, Downloading, Checking, Uploading, Verifying, Restarting, Done, Failed }
