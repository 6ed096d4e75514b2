package com.privinia.ivest_control.domain.validation

import com.privinia.ivest_control.domain.i18n.tr

/** Ошибка ввода с понятным пользователю сообщением. */
class InputError(message: String) : IllegalArgumentException(message) {
    /**
     * Сообщение хранится по-русски и переводится при чтении через [tr].
     */
    override val message: String get() = tr(super.message.orEmpty())
}
