package com.calvetor.np2900w.core

/**
 * One pre-encoded page payload. [zlib] is the compressed stream; [enc] is the
 * line encoding used for it (ENC_ZLIB by default).
 */
class NplPage(val widthPx: Int, val rows: Int, val codedLength: Int, val zlib: ByteArray, val enc: Int = NplSpec.ENC_ZLIB)
