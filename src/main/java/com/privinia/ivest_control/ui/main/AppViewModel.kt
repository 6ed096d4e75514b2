package com.privinia.ivest_control.ui.main

// Сколько раз повторять восстановление сессии.
private const val RESTORE_RETRIES = 2

// Пауза между попытками.
private const val RESTORE_RETRY_DELAY_MS = 1_500L

// Повторять, только если неудачная попытка заняла меньше этого времени.
private const val RESTORE_RETRY_IF_FASTER_MS = 5_000L
