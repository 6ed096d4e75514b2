package com.privinia.ivest_control.domain.calendar

/** Фильтр по категории выплаты. */
data class CalendarFilter(val key: String, val title: String, val color: Long)
