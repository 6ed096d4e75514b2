package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.domain.overview.PortfolioInfo

/**
 * Trades are copied first, while the token still exists. The token is deleted even if copying
 * fails.
 */
internal suspend fun MainViewModel.forgetTokenConfirmed(copyPositions: Boolean, info: PortfolioInfo) {
    if (copyPositions) {
        runCatching { repo.tradesFromPositions(info.id) }
        // Ошибку переноса сделок из позиций игнорируем: токен удаляется в любом случае.
    }
    repo.deleteToken(info.id)
}
