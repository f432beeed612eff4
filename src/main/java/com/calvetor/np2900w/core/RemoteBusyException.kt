package com.calvetor.np2900w.core

import java.io.IOException

/**
 * The printer is busy with other devices.
 */
class RemoteBusyException : IOException("The printer is busy with other devices - try again in a moment")
