/*
 * Holds the numeric codes both ends of the channel share: frame types, error codes, job flags and
 * raster encodings, duplex states, job outcomes, setting keys, remote-access modes and result
 * codes, plus size limits. Request types sit below 128, and their replies have the high bit set;
 * for example PING 3 is answered by PONG 131, which is 3 + 128. The maxLength function maps each
 * known request type to its payload limit, and any type it does not list gets 0.
 */
package com.calvetor.np2900w.core

/**
 * Константы канала «телефон ↔ модуль» (NPL): типы кадров, коды ошибок и исходов, лимиты.
 * Каждое сообщение = [HEADER] (8 байт) + payload, зависящий от типа.
 */
object NplSpec {
    const val VERSION = 5 // версия протокола
    const val TCP_PORT = 9120
    const val HEADER = 8 // длина заголовка кадра, байт
    const val MAX_DATA = 65536
    const val MAX_CONTROL = 1024
    /**
     * Limit for a whole incoming frame; it is above HEADER + MAX_DATA = 8 + 65536 = 65544, so the
     * largest data frame fits.
     */
    const val MAX_INCOMING = 70000 // потолок входящего кадра.
    /**
     * A chunk of 61440 bytes stays 4096 bytes below MAX_DATA, the limit maxLength gives for
     * PAGE_DATA.
     */
    const val DATA_CHUNK = 61440 // размер куска растра в одном PAGE_DATA.

    // Соединение.
    const val HELLO = 1
    const val STATUS = 2 // ответ STATUS_R.
    const val PING = 3 // ответ PONG.
    const val AUTH = 4 // ответ AUTH_OK.

    // Задание.
    const val JOB_REQ = 16
    const val PAGE_BEGIN = 17
    const val PAGE_DATA = 18
    const val PAGE_END = 19
    const val JOB_END = 20
    const val CANCEL = 21
    const val QUEUE = 22
    const val SET = 23
    const val PASS_END = 24
    const val FLIP_GO = 25
    const val RESUME = 26
    const val TRAY_OK = 27

    // Прошивка.
    const val FW_BEGIN = 32
    const val FW_DATA = 33

    // Удалённый доступ.
    const val RM_GET = 48
    const val RM_SET = 49
    const val RM_INVITE = 50
    const val RM_DEVICE = 51

    // Ответы и события (старший бит установлен).
    const val HELLO_OK = 129
    const val STATUS_R = 130
    const val PONG = 131
    const val AUTH_OK = 132
    const val JOB_OK = 144
    const val JOB_WAIT = 145
    const val JOB_NO = 146
    const val JOB_EVENT = 147
    const val JOB_DONE = 148
    const val CANCEL_OK = 149
    const val PAGE_GO = 150
    const val PAGE_AGAIN = 151
    const val SET_DONE = 152
    const val DUP_EVENT = 153
    const val FW_READY = 160
    const val FW_RESULT = 161
    const val RM_INFO = 176
    const val RM_INVITE_OK = 177
    const val RM_DONE = 178
    const val ERR = 255

    // Коды ошибок.
    const val E_PROTO = 1
    const val E_AUTH = 2
    const val E_BUSY = 3
    const val E_PAGE = 4
    const val E_NOPRINT = 5
    const val E_UPDATING = 6
    const val E_IDLE = 7
    const val E_REMOTE = 8
    const val E_TRAY = 9

    // Флаги задания и кодирование растра.
    const val JOB_DUPLEX = 1
    const val ENC_RAW = 0
    const val ENC_ZLIB = 1
    const val ENC_V32 = 2
    const val ENC_V32_ZLIB = 3
    const val V32_SPAN = 32

    // Состояния дуплекса.
    const val DUP_NONE = 0
    const val DUP_FRONTS = 1
    const val DUP_FRONTS_IN = 2
    const val DUP_FLIP = 3
    const val DUP_BACKS = 4

    // Исход задания.
    const val OUT_PRINTED = 0
    const val OUT_FAILED = 1
    const val OUT_CANCELED = 2

    // Настройки.
    const val SET_KEY_NAME = 1
    const val SET_KEY_CAL = 2
    const val SET_KEY_CAL_CLEAR = 3
    const val SET_OK = 0
    const val SET_FACE = 1
    const val SET_BAD = 2
    const val SET_UNKNOWN_KEY = 3
    const val NAME_CHARS = 32
    const val NAME_BYTES = 96
    const val CAL_LIMIT = 2000
    const val QUEUE_ITEMS = 16

    // Удалённый доступ: режимы.
    const val RM_OFF = 0
    const val RM_ON = 1
    const val RM_WIPE = 2

    // Удалённый доступ: действия над устройством.
    const val RM_EXTEND = 1
    const val RM_REMOVE = 2
    const val RM_BLOCK = 3
    const val RM_UNBLOCK = 4
    const val RM_UNBLOCK_OLD = 5

    // Удалённый доступ: сроки.
    const val DUR_CANCEL = 0
    const val DUR_15M = 1
    const val DUR_1H = 2
    const val DUR_1MONTH = 3
    const val DUR_FOREVER = 4

    // Удалённый доступ: коды результата.
    const val RMC_OK = 0
    const val RMC_BAD =
        1
    const val RMC_FACE = 2
    const val RMC_NO_DEVICE = 3
    const val RMC_NO_TIME = 4
    const val RMC_OFF =
        5
    const val RMC_FULL = 6

    // Удалённый доступ: состояние связи.
    const val RMW_NONE = 0
    const val RMW_WIFI = 1
    const val RMW_SILENT = 2
    const val RMW_CLOSED = 3
    const val RMW_BROKEN = 4

    /** Наибольшая длина payload'а для типа кадра; 0 — тип неизвестен. */
    fun maxLength(type: Int): Int = when (type) {
        // Every control request, FW_BEGIN included, is held to MAX_CONTROL; reply and event types
        // such as HELLO_OK are not listed, so they get 0.
        HELLO, STATUS, PING, AUTH, FW_BEGIN,
        JOB_REQ, PAGE_BEGIN, PAGE_END, JOB_END, CANCEL, QUEUE, SET, PASS_END, FLIP_GO,
        RESUME, TRAY_OK, RM_GET, RM_SET, RM_INVITE, RM_DEVICE,
            -> MAX_CONTROL

        // Only the two bulk transfer types may carry up to MAX_DATA; PAGE_DATA goes out in
        // DATA_CHUNK pieces within that limit.
        PAGE_DATA, FW_DATA -> MAX_DATA

        else -> 0
    }
}
