package com.privinia.ivest_control.domain.i18n

import com.privinia.ivest_control.domain.i18n.texts.ACCOUNT_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.ADD_PORTFOLIO_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.ANALYTICS_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.CALENDAR_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.COMMON_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.ERROR_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.LOGIN_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.MAIN_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.MONEY_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.PORTFOLIO_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.POSITIONS_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.SERVER_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.SETTINGS_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.TRADES_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.VALIDATION_TEXTS
import com.privinia.ivest_control.domain.i18n.texts.WIDGET_TEXTS

/**
 * Английские переводы всех экранных строк (сгруппированы по домену).
 * Ключ словаря = исходный русский текст; значение = английская строка.
 * Если ключа нет — [tr] ретёрнит русский (никогда не падает, не отдаёт null).
 * Плейсхолдеры {0},{1} с русского переносить на английский в том же порядке.
 */
val EN_TEXTS: Map<String, String> = buildMap {
    // putAll overwrites duplicate keys, so a Russian key found in several groups takes its value
    // from the group added last. COMMON_TEXTS loses to every later group.
    putAll(COMMON_TEXTS)
    putAll(ERROR_TEXTS)
    putAll(LOGIN_TEXTS)
    putAll(VALIDATION_TEXTS)
    putAll(MAIN_TEXTS)
    putAll(SETTINGS_TEXTS)
    putAll(PORTFOLIO_TEXTS)
    putAll(POSITIONS_TEXTS)
    putAll(MONEY_TEXTS)
    putAll(ADD_PORTFOLIO_TEXTS)
    putAll(TRADES_TEXTS)
    putAll(ACCOUNT_TEXTS)
    putAll(CALENDAR_TEXTS)
    putAll(SERVER_TEXTS)
    putAll(ANALYTICS_TEXTS)
    // WIDGET_TEXTS is added last, so it wins any key clash. Reordering these lines changes which
    // English string a shared key gets.
    putAll(WIDGET_TEXTS)
}
