/*
 * Serializer for lists of RowDto, built on SkipInvalidListSerializer with RowDto's generated
 * serializer.
 */
package com.privinia.ivest_control.data.dto

import com.privinia.ivest_control.data.api.SkipInvalidListSerializer

object RowListSerializer : SkipInvalidListSerializer<RowDto>(RowDto.serializer())
