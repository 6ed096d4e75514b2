/*
 * Russian labels and messages for the portfolio screen and its shared dialogs are held as
 * compile-time string constants. Entries containing {0} or {1} are templates, and the caller must
 * supply the values by index. Entries with a _2 or _3 suffix are variants of the same phrase that
 * differ in capitalization, punctuation or argument count.
 */
package com.privinia.ivest_control.domain.i18n.ru

/**
 * Локализованные строки экрана «Портфель» и общих диалогов.
 */
object PortfolioRu {
    const val DOBAVTE_PERVYY_PORTFEL = "Добавьте первый портфель"
    const val BROKER_NE_OTVETIL = "брокер не ответил"
    /**
     * Lowercase and without a placeholder, unlike the capitalized NET_DANNYH_3 and
     * NET_DANNYH_S_SERVERA templates.
     */
    const val NET_DANNYH_2 = "нет данных"
    const val OBNOVIT = "Обновить"
    const val OBNOVLENO = "обновлено {0}"
    /**
     * DANNYE_NA and DANNYE_NA_2 differ only in the capital first letter.
     */
    const val DANNYE_NA = "Данные на {0}"
    const val DANNYE_NA_2 = "данные на {0}"
    /**
     * Takes two arguments: {0} goes before the colon and {1} after the dash, while NET_DANNYH_3
     * takes only one.
     */
    const val NET_DANNYH = "{0}: нет данных — {1}"
    const val NET_DANNYH_3 = "Нет данных — {0}"
    const val UPRAVLENIE_PORTFELYAMI = "Управление портфелями"
    const val ZA_DEN = "За день"
    const val ZA_VSE_VREMYA = "За все время"
    const val POKAZAT_V_DRUGOY_VALYUTE = "Показать в другой валюте"
    const val KALENDAR = "Календарь"
    const val POKAZAT_SUMMY = "Показать суммы"
    const val SKRYT_SUMMY = "Скрыть суммы"
    const val OTMENA = "Отмена"
    const val UDALIT = "Удалить"
    const val IZMENIT_SCHET = "Изменить счёт"
    const val SOHRANIT = "Сохранить"
    const val NAZVANIE_SCHETA = "Название счёта"
    const val STOIMOST_SCHETA = "Стоимость счёта"
    const val UDALIT_PORTFEL = "Удалить портфель"
    /**
     * The embedded \n splits the confirmation into two lines, and {0} sits inside the guillemets.
     */
    const val UDALIT_PORTFEL_ON_ISCHEZNET = "Удалить портфель «{0}»?\nОн исчезнет на всех устройствах."
    const val NAZAD = "Назад"
    const val PORTFEL = "Портфель"
    const val VYYTI_IZ_AKKAUNTA = "Выйти из аккаунта"
    const val CVET = "Цвет"
    const val CVET_PORTFELYA = "Цвет портфеля «{0}»"
    const val ZABYT_TOKEN = "Забыть токен"
    const val DA = "Да"
    const val NET = "Нет"
    const val UDALIT_RUCHNYE_SDELKI = "Удалить сделки, внесённые вручную и из отчёта, — иначе бумаги задвоятся с позициями брокера"
    const val PODKLYUCHIT = "Подключить"
    const val PODKLYUCHIT_PO_TOKENU = "Подключить по токену"
    const val DOBAVIT_PORTFEL = "Добавить портфель"
    const val SDELKI = "Сделки"
    const val NIZHE = "Ниже"
    const val VYSHE = "Выше"
    /**
     * Differs from VSE_PORTFELI only by the trailing ellipsis.
     */
    const val VSE_PORTFELI_2 = "Все портфели…"
    const val VSE_PORTFELI = "Все портфели"
    const val VSE_SCHETA_VMESTE = "Все счета вместе"
    const val VSE_SCHETA = "Все счета"
    const val DOBAVIT_POZICIYU = "Добавить позицию"
    const val NASTROYKI = "Настройки"
    const val VYYTI_IZ_AKKAUNTA_NA = "Выйти из аккаунта на этом устройстве?"
    /**
     * Starts with a space, so it can be appended directly after another sentence, such as
     * VYYTI_IZ_AKKAUNTA_NA, without adding a separator.
     */
    const val TOKEN_BROKERA_SERVER_SOTRET = " Токен брокера сервер сотрёт."
    const val SERVER_SOTRET_TOKEN_PORTFELYA = "Сервер сотрёт токен портфеля «{0}». Позиции перенесём в сделки по цене покупки, дальше портфель ведётся вручную: сделки, импорт отчёта брокера."
    const val NET_DANNYH_S_SERVERA = "Нет данных с сервера — {0}"
    const val POZICII_NE_POLUCHENY = "Позиции не получены — {0}"
    const val POZICII_NE_ZAGRUZHENY = "Позиции не загружены"
    const val POZICII_ZAGRUZIT_SERVER = "Позиции, деньги и сделки будет загружать сервер по токену брокера. Токен уйдёт на сервер в зашифрованном виде; на телефоне не сохраняется."
}
