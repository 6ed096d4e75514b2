/*
 * Holds the whole trades screen as one immutable snapshot. The trade list and the optional broker
 * journal each carry their own loading and error flags. Alongside them sit the add form, the
 * delete confirmation, the import progress and a single sessionError field.
 */
package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.BrokerTradeDto
import com.privinia.ivest_control.data.dto.InstrumentDto
import com.privinia.ivest_control.data.dto.TradeDto
import com.privinia.ivest_control.domain.format.Tone

/**
 * Only ever replaced through copy. The defaults describe the empty screen before the first load.
 */
data class TradesUiState(
    val trades: List<TradeDto> = emptyList(),
    val brokerTrades: List<BrokerTradeDto> = emptyList(),
    val brokerLoading: Boolean = false,
    val brokerError: String? = null,
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,

    val form: TradeForm? = null,
    val formBusy: Boolean = false,
    val formMessage: String = "",
    val formTone: Tone = Tone.DOWN,
    val suggestions: List<InstrumentDto> = emptyList(),

    val deleteAsk: TradeDto? = null,

    val sessionError: ApiError? = null,

    val importFile: String? = null,
    val importBusy: Boolean = false,
    val importResult: String? = null,
    val importSkipped: List<String> = emptyList(),

    val done: Int = 0,
)
