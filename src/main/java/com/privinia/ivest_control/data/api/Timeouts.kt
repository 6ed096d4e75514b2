/*
 * Holds millisecond timeout durations per request kind, each taking its default when omitted.
 */
package com.privinia.ivest_control.data.api

data class Timeouts(
    val normalMs: Long = 30_000,
    val overviewMs: Long = 150_000,
    val portfolioMs: Long = 90_000,
    val calendarMs: Long = 180_000,
    val healthMs: Long = 10_000,
    val connectMs: Long = 6_000,
)
