package com.calvetor.np2900w.core

import java.io.IOException

/**
 * The printer refused this device; [welcome] carries its verdict.
 */
class RemoteRefusedException(val welcome: RemoteWire.Welcome) :
    IOException("The printer refused this device (${welcome.verdict})")
