package com.calvetor.np2900w.core

import java.io.IOException

/**
 * The printer is not on the relay: it is off or has no Internet.
 */
class RemoteOfflineException : IOException("The printer is not connected to the relay")
