package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.dto.BrokerDto
import com.privinia.ivest_control.data.dto.LogoDto
import com.privinia.ivest_control.data.dto.UserDto
import com.privinia.ivest_control.domain.format.DisplayCurrency
import com.privinia.ivest_control.domain.format.Fx
import com.privinia.ivest_control.domain.overview.PortfolioInfo
import com.privinia.ivest_control.domain.overview.ServerView
import com.privinia.ivest_control.domain.overview.Totals

/**
 * Состояние главного экрана для пользователя [user].
 */
data class MainUiState(
    val user: UserDto,
    val view: ServerView = ServerView(),
    val totals: Map<String, Totals> = emptyMap(),
    val loadedOnce: Boolean = false,
    val overviewLoading: Boolean = false,
    val period: Period = Period.ALL,
    val hidden: Boolean = false,
    val serverError: String? = null,
    val positionsError: String? = null,
    val updatedAt: String? = null,
    val brokers: List<BrokerDto> = emptyList(),
    val brandLogos: Map<String, LogoDto> = emptyMap(),
    val confirmLogout: Boolean = false,
    // Сортировка: выбранная колонка и направление.
    val sortColumn: Int? = null,
    val sortDescending: Boolean = true,
    // Свёрнутые узлы дерева, сгруппированные по строковому ключу.
    val collapsed: Map<String, Set<String>> = emptyMap(),
    // id портфеля → цвет.
    val colorChoices: Map<Long, String> = emptyMap(),
    // Переименование портфелей.
    val renameBusy: Boolean = false,
    val renameError: String? = null,
    val renameDone: Int = 0,
    // Удаление портфеля.
    val deleteAsk: PortfolioInfo? = null,
    val portfolioBusy: Boolean = false,
    val portfolioError: String? = null,
    // Запрос «забыть» отдельный счёт.
    val forgetAsk: PortfolioInfo? = null,
    // Событие выхода из сессии.
    val signedOut: SignOut? = null,
    // Валюта отображения.
    val currency: DisplayCurrency = DisplayCurrency.RUB,
) {
    /** Курс пересчёта для текущей валюты отображения. */
    val fx: Fx get() = Fx.pick(currency, view.rates())
    /**
     * Метки, для которых суммы ещё не загружены. Пусто, если первая загрузка
     * завершена и обзор сейчас не грузится.
     */
    val loadingLabels: Set<String>
        get() = if (overviewLoading || !loadedOnce)
            /**
             * `in` on a map checks its keys, so a label counts as loading until `totals` holds an
             * entry for it, whatever that entry's value. `toSet()` keeps the order of
             * `view.labels()` and merges duplicate labels. For example, labels A, B, C with totals
             * only for A give {B, C}. The set can be empty even while loading if every label
             * already has totals. The getter recomputes this on every read.
             */
            view.labels().filterNot { it in totals }.toSet()
        else emptySet()
}
