package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.domain.portfolio.PortfolioColor

/* Действия списка портфелей (см. стиль в PortfolioActions). */

class PortfoliosActions(
    val add: () -> Unit,
    val open: (Long) -> Unit,
    val askDelete: (Long) -> Unit,
    val confirmDelete: () -> Unit,
    val cancelDelete: () -> Unit,
    val dismissError: () -> Unit,
    /* Перемещение: (id, вверх?). */
    val move: (Long, Boolean) -> Unit,
    val setColor: (Long, PortfolioColor) -> Unit,
    val confirmForgetToken: (Boolean) -> Unit = {},
    val cancelForgetToken: () -> Unit = {},
)
