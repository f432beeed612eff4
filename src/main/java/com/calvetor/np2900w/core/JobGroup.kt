package com.calvetor.np2900w.core

/** A group of jobs with its state key and health. */
data class JobGroup(
    val serial: String,
    val viewed: Boolean,
    val jobs: List<JobRecord>,
    val stateKey: String,
    val health: GroupHealth,
)
