package com.calvetor.np2900w.core

/**
 * The platform-storage seam the remembered printer identity (serial, IP and
 * mDNS host) is read and written through.
 */
interface PrinterMemory {
    /**
     * Each of the three values is read and written as a separate property.
     */
    var printerSerial: String
    var printerIp: String
    var printerHost: String
}
