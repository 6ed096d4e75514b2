package com.privinia.ivest_control.data.dto

import com.privinia.ivest_control.data.api.SkipInvalidListSerializer

/**
 * Custom serializer for the groups array.
 */
object GroupListSerializer : SkipInvalidListSerializer<GroupDto>(GroupDto.serializer())
