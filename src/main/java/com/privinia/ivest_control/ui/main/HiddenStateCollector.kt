package com.privinia.ivest_control.ui.main

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Коллектор настройки «Скрыть суммы»: при смене значения обновляет
 * [MainUiState.hidden] в состоянии [MainViewModel].
 */
class HiddenStateCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Boolean> {

    /**
     * Keeps the same instance when the value hasn't changed, so repeated emissions leave the state
     * as it is.
     */
    override suspend fun emit(value: Boolean) {
        viewModel._state.update { current ->
            if (current.hidden != value) current.copy(hidden = value) else current
        }
    }
}
