package com.privinia.ivest_control.domain.calendar

/** Период отчётного события. */
data class ReportPeriod(val year: Int, val num: Int, val type: String)
