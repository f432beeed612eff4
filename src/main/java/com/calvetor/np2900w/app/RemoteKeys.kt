package com.calvetor.np2900w.app

import android.content.Context
import com.calvetor.np2900w.core.RemoteIdentity
import java.io.File
import java.security.SecureRandom

/**
 * This phone's own identity on the remote wire: a 32-byte seed, made once and kept in the app's
 * files.
 */
object RemoteKeys {
    @Volatile private var mine: RemoteIdentity? = null

    @Synchronized
    fun mine(ctx: Context): RemoteIdentity {
        mine?.let { return it }
        val f = File(ctx.applicationContext.filesDir, "remote_seed")
        val seed = f.takeIf { it.length() == 32L }?.readBytes()
            ?: ByteArray(32).also { SecureRandom().nextBytes(it); f.writeBytes(it) }
        return RemoteIdentity(seed).also { mine = it }
    }
}
