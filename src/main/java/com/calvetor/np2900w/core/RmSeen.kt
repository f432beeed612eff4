package com.calvetor.np2900w.core

/** A fingerprint seen [agoS] seconds before now. */
class RmSeen(val fp: ByteArray, val agoS: Int)
