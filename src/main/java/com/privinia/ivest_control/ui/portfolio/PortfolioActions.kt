package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.domain.overview.PositionRow
import com.privinia.ivest_control.ui.main.Period

/* Действия UI экрана портфеля, собранные в один объект. */

class PortfolioActions(
    val refresh: () -> Unit,
    val setPeriod: (Period) -> Unit,
    val dismissServerError: () -> Unit,
    val open: (Long) -> Unit,
    val back: () -> Unit,
    val sort: (Int) -> Unit,
    val toggleGroup: (String, String) -> Unit,
    val askDelete: (Long) -> Unit,
    /* Переключить валюту отображения. */
    val cycleCurrency: () -> Unit = {},
    /* Switch to the Trades tab narrowed to this position. */
    val openTrades: (Long, Boolean) -> Unit = { _, _ -> },
    /* Switch to the Deposits tab narrowed to this position. */
    val openDeposits: (Long, Boolean) -> Unit = { _, _ -> },
    /* Редактировать параметры позиции. */
    val editPosition: (Long, PositionRow) -> Unit = { _, _ -> },
    /* Редактировать параметры позиции по строковому ключу. */
    val editIn: (String, PositionRow) -> Unit = { _, _ -> },
)
