package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.data.dto.BrokerTradeDto
import com.privinia.ivest_control.data.dto.TradeDto

// строка списка сделок: дата, порядок, ручная и/или брокерская запись
internal data class TradeLine(
    val date: String,
    val order: Long,
    val manual: TradeDto?,
    val broker: BrokerTradeDto?,
)
