package com.calvetor.np2900w.office

import java.nio.ByteBuffer

/**
 * Runs a Basic macro inside the LibreOffice instance this process already holds.
 */
object LoMacro {
    /**
     * Loads the native library before the first call to runNative; without it that call fails to
     * link.
     */
    init {
        System.loadLibrary("np2900w_lok")
    }

    /** @return 1 when the macro ran successfully. */
    fun run(handle: ByteBuffer, url: String): Int = runNative(handle, url)

    /**
     * Static on the JVM side, so the native side binds to a static method with no instance.
     */
    @JvmStatic
    external fun runNative(handle: ByteBuffer, url: String): Int
}
