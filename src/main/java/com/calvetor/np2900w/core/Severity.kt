package com.calvetor.np2900w.core

/** A coarse status class. */
enum class Severity {
    /** Готов — ничего не надо. */
    Ok,

    /** Занят: идёт работа, печатать пока нельзя. */
    Busy,

    /** Информация, не просьба. */
    Info,

    /** Стоп. Просит что-то сделать с машиной. */
    Attention,

    /** Авария или нет связи с принтером. */
    Error,
}
