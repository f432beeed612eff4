package com.calvetor.np2900w.core

/**
 * Where to find one printer and what relation this phone has with it.
 *
 * [printerKey] is the printer's static key. [me] is the phone's identity toward that
 * printer. [deviceName] is the name this phone is known by to the printer.
 */
data class RemoteTarget(
    val printerId: String,
    val printerKey: ByteArray,
    val me: RemoteIdentity,
    val deviceName: String,
    val kind: RemoteKind = RemoteKind.Android,
    /** The invite code, if there is one. */
    val inviteCode: ByteArray? = null,
)
