package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.DepositDto
import com.privinia.ivest_control.domain.format.Tone

data class DepositsUiState(
    val deposits: List<DepositDto> = emptyList(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    /* Диалог добавления/редактирования: null = закрыт. */
    val form: DepositForm? = null,
    val formBusy: Boolean = false,
    val formMessage: String = "",
    val formTone: Tone = Tone.DOWN,
    /* Диалог удаления: null = закрыт, иначе — кандидат на удаление. */
    val deleteAsk: DepositDto? = null,
    val sessionError: ApiError? = null,
    val done: Int = 0,
    val sort: String = "",
) {
    /** Сортировка в памяти; при равенстве — по дате открытия (новые выше), затем по id. */
    fun ordered(list: List<DepositDto>): List<DepositDto> {
        // Shared tie-break: newest opening date first, then ascending id, so deposits with equal
        // keys always come out in the same order.
        val byOpenedDesc = compareByDescending<DepositDto> { it.opened }.thenBy { it.id }
        // Any other sort value, including the default empty string, falls back to the date order.
        // Rate and amount sort highest first.
        return when (sort) {
            "rate" -> list.sortedWith(compareByDescending<DepositDto> { it.rate }.then(byOpenedDesc))
            "amount" -> list.sortedWith(compareByDescending<DepositDto> { it.value }.then(byOpenedDesc))
            else -> list.sortedWith(byOpenedDesc)
        }
    }
}
