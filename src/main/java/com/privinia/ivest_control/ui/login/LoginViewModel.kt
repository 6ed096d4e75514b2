package com.privinia.ivest_control.ui.login

/**
 * User-facing Russian text, inserted into the default of LoginUiState.rules. It only describes the
 * password rules; it checks nothing.
 */
const val DEFAULT_RULES =
    "не короче 10 символов; строчная и заглавная буква и цифра; без простых последовательностей (1234, abcd) и 4 одинаковых символов подряд"
