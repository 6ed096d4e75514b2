package com.privinia.ivest_control.domain.overview

/** Доля актива: ключ, заголовок и значение. */
data class Share(val key: String, val title: String, val value: Double)
