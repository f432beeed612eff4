package com.calvetor.np2900w.core

/**
 * Событие дуплекса от модуля: задание, состояние, токен, сколько фронтов пришло, сколько секунд
 * осталось ждать вторую сторону, флаг лотка и пропущенные страницы.
 */
data class NplDupEvent(
    val jobId: Long,
    val state: Int,
    val token: Long,
    val fronts: Int,
    val secondsLeft: Int,
    val gate: Boolean,
    val skipped: Int,
    val skipPages: List<Int>,
)
