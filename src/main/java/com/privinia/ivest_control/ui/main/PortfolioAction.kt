package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.api.ApiError

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.portfolioAction(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being shown as an
        // error.
        throw e
    } catch (e: Exception) {
        // No message is set when sessionExpired returns true.
        if (e !is ApiError || !sessionExpired(e)) {
            _state.update { it.copy(detail = (e as? ApiError)?.detail ?: "На сервере произошла ошибка. Попробуйте ещё раз позже") }
        }
    } finally {
        // Действие завершено при любом исходе: снимаем флаг выполнения.
        _state.update { it.copy(actionInProgress = false) }
    }
    // Reached after success or error, but not after cancellation.
    loadOverview()
}
