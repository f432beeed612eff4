package com.calvetor.np2900w.core

/**
 * One pre-encoded page payload. [zlib] is the compressed stream; [enc] is the
 * line encoding used for it (1 by default).
 */
class NplPage(val widthPx: Int, val rows: Int, val codedLength: Int, val zlib: ByteArray, val enc: Int = 1)
