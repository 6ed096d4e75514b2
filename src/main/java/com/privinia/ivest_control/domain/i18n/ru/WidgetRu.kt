package com.privinia.ivest_control.domain.i18n.ru

/** Строковые ресурсы виджета (русский). */
internal object WidgetRu {
    // Виджет: заголовки и состояния
    const val MOI_PORTFELI = "Мои портфели"

    const val SNACHALA_PORTFEL = "Сначала добавьте портфель"

    const val VOYDITE = "Откройте приложение и войдите"

    /**
     * All lowercase, unlike the other widget strings.
     */
    const val NET_DANNYH = "нет данных"

    const val NET_VYPLAT = "Ближайших выплат нет"

    const val NE_OBNOVILOS = "Не обновилось — нет связи с сервером"

    const val KUDA_SDELKU = "В какой портфель добавить сделку?"

    // Статус обновления ({0} — время обновления) и прочие строки виджета
    const val OBNOVLENO = "Обновлено {0}"

    /**
     * Ends with the single ellipsis character, not three dots.
     */
    const val OBNOVLYAYU = "Обновляю…"

    const val BLIZHAYSHIE_VYPLATY = "Ближайшие выплаты"

    const val OTKROYTE = "Откройте приложение, чтобы загрузить данные"
}
