/*
 * Describes an overview JSON payload decoded with kotlinx.serialization; every field has a
 * default, so a payload missing any key still decodes.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Snake_case keys map through SerialName; portfolios and each group's list use their own
 * serializers, while rates stays an untyped JsonObject.
 */
@Serializable
data class OverviewDto(
    val period: String = "day",
    @SerialName("period_title") val periodTitle: String = "",
    val columns: List<String> = emptyList(),
    @SerialName("short_columns") val shortColumns: List<String> = emptyList(),
    @SerialName("group_titles") val groupTitles: Map<String, String> = emptyMap(),
    val total: TotalDto? = null,
    @Serializable(with = CardListSerializer::class) val portfolios: List<CardDto> = emptyList(),
    val groups: Map<String, @Serializable(with = GroupListSerializer::class) List<GroupDto>> = emptyMap(),
    val logos: Map<String, LogoDto> = emptyMap(),
    val rates: JsonObject? = null,
    val warnings: List<String> = emptyList(),
    @SerialName("generated_at") val generatedAt: String? = null,
)
