/*
 * Binds SkipInvalidListSerializer to CalendarRowDto's generated element serializer as one reusable
 * object.
 */
package com.privinia.ivest_control.data.dto

import com.privinia.ivest_control.data.api.SkipInvalidListSerializer

object CalendarRowListSerializer : SkipInvalidListSerializer<CalendarRowDto>(CalendarRowDto.serializer())
