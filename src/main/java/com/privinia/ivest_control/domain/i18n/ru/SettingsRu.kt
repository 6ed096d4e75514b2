/*
 * Russian display strings for the settings screen, covering language, deposit-closing reminders,
 * report export, theme, account actions, broker tokens and account deletion. Blank lines only
 * group related texts, and two constants hold numbered placeholders that must be filled in before
 * the text is shown.
 */
package com.privinia.ivest_control.domain.i18n.ru

/**
 * Each entry is a const val, so its value is inlined where it is used at compile time, and
 * renaming one breaks every reference to it.
 */
object SettingsRu {
    const val YAZYK = "Язык"
    const val NAPOMINAT_O_ZAKRYTII_VKLADOV = "Напоминать о закрытии вкладов"
    const val UVEDOMLENIE_UTROM_V_DEN = "Уведомление утром в день окончания вклада, около 10:00"
    const val VYGRUZIT = "Выгрузить"
    const val OTCHET_CHTO_VNUTRI = "Файл Excel или Word: сводка, позиции каждого портфеля, вклады, аналитика и прогноз выплат на 12 месяцев"
    const val OTCHET_SOHRANEN = "Отчёт сохранён"
    const val GOTOVLYU_OTCHET = "Готовлю отчёт…"
    const val KAK_V_TELEFONE = "Как в телефоне"
    const val TEMNAYA_TEMA = "Тёмная тема"
    const val PROFIL = "Профиль"
    const val PAROL = "Пароль"
    const val ANIMACII = "Анимации"
    const val UDALIT_AKKAUNT = "Удалить аккаунт…"
    const val VYYTI_IZ_AKKAUNTA = "Выйти из аккаунта"

    const val OTPRAVIT = "Отправить"
    const val OTPRAVIT_OTCHET = "Отправить отчёт"
    const val OTCHET_PO_PORTFELYAM = "Отчёт по портфелям"

    const val OTCHET_NE_SOHRANEN = "Не удалось сохранить отчёт"
    const val OTCHET_NE_OTPRAVLEN = "Не удалось отправить отчёт"

    const val TOKENY_BROKEROV = "Токены брокеров"
    const val TOKEN_HRANITSYA_NA_SERVERE = "Токен хранится на сервере в зашифрованном виде, приложению он не отдаётся."
    const val POLITIKA_KONFIDENCIALNOSTI = "Политика конфиденциальности"
    /**
     * The _2 suffix only separates this question-form title from UDALIT_AKKAUNT, whose trailing
     * ellipsis suits an action that leads to a further step.
     */
    const val UDALIT_AKKAUNT_2 = "Удалить аккаунт?"
    const val SEGODNYA_ZAKRYVAETSYA_VKLAD = "Сегодня закрывается вклад"
    const val NASTROYKI = "Настройки"
    const val ZAKRYT = "Закрыть"
    const val RUSSKIY = "Русский"
    const val VASH_PAROL = "Ваш пароль"
    const val ETO_DEYSTVIE_NELZYA_OTMENIT = "Это действие нельзя отменить."
    const val VSE_PORTFELI = "Все портфели"
    /**
     * Four bullet items are separated by \n, and each starts with the same • mark.
     */
    const val VSE_VASHI_PORTFELI_I = "• Все ваши портфели и сохранённые токены брокеров будут стёрты с сервера.\n• Вы выйдете из аккаунта на всех устройствах.\n• Восстановить данные будет невозможно. Если захотите вернуться — придётся зарегистрироваться заново и добавить портфели снова.\n• Ваши счета у брокеров не затрагиваются. Токены, которые вы давали приложению, при желании отзовите в личном кабинете брокера."
    const val ZABYT = "Забыть"
    const val AKKAUNT_I_VSE_EGO = "Аккаунт и все его данные удалены с сервера."
    const val UDALYAYU_AKKAUNT = "Удаляю аккаунт…"
    const val OTMENA = "Отмена"
    const val UDALIT_NAVSEGDA = "Удалить навсегда"
    /**
     * {0} is the only placeholder, and the leading bullet and trailing \n match the items of
     * VSE_VASHI_PORTFELI_I, so placed in front of them it reads as one more list item.
     */
    const val AKKAUNT_BUDET_UDALEN_S = "• Аккаунт {0} будет удалён с сервера Invest.\n"
    /**
     * {0} fills the first «» pair and {1} the pair after «в», so swapping the arguments swaps what
     * the sentence names.
     */
    const val V_VKLAD_S_PROCENTAMI = "«{0}» в «{1}»: вклад с процентами перейдёт на счёт. Переложите деньги — и измените запись в приложении."
}
