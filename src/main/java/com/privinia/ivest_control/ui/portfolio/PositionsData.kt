package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.data.dto.LogoDto
import com.privinia.ivest_control.domain.overview.PositionGroup
import com.privinia.ivest_control.domain.overview.PositionRow

// данные для списка бумаг: группы позиций, ошибка, логотипы и обработчики правки
data class PositionsData(
    val groups: List<PositionGroup>?,
    val error: String? = null,
    val logos: Map<String, LogoDto> = emptyMap(),
    val onEdit: ((PositionRow) -> Unit)? = null,
    val onEditIn: ((String, PositionRow) -> Unit)? = null,
)
