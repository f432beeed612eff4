package com.calvetor.np2900w.app

internal suspend fun forgetRemote() {
        // Any failure from refresh is caught and ignored, so this never throws.
        runCatching { Driver.refresh() }
    }
