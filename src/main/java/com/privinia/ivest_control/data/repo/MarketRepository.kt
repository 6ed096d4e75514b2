/*
 * Declares suspending calls for brokers, portfolios and their broker tokens, the market overview
 * and calendar, reports and logout. Three members have bodies: tickerLogos and tradesFromPositions
 * return empty results, and report throws ApiError. Implementations that leave them out still
 * compile, and callers get empty data or an error.
 */
package com.privinia.ivest_control.data.repo

import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.BrokerDto
import com.privinia.ivest_control.data.dto.CalendarDto
import com.privinia.ivest_control.data.dto.LogoDto
import com.privinia.ivest_control.data.dto.OverviewDto
import com.privinia.ivest_control.data.dto.PortfolioDto
import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.data.dto.TradeDto

interface MarketRepository {
    suspend fun brokers(): List<BrokerDto>
    suspend fun portfolios(): List<PortfolioDto>
    /**
     * token and brand are nullable, and brand defaults to null.
     */
    suspend fun createPortfolio(name: String, broker: String, token: String?, taxRegime: String, brand: String? = null): PortfolioDto
    suspend fun deletePortfolio(id: Long)
    suspend fun renamePortfolio(id: Long, name: String): PortfolioDto
    suspend fun setPortfolioSort(id: Long, sort: Int): PortfolioDto
    /**
     * dropTrades has no default, so every caller must pass it.
     */
    suspend fun connectToken(id: Long, broker: String, token: String, dropTrades: Boolean): PortfolioDto
    suspend fun deleteToken(portfolioId: Long): PortfolioDto
    suspend fun overview(period: String, refresh: Boolean): OverviewDto
    suspend fun calendar(refresh: Boolean): CalendarDto
    /**
     * Map keys are ticker strings, and the default body returns an empty map.
     */
    suspend fun tickerLogos(tickers: List<String>): Map<String, LogoDto> = emptyMap()
    suspend fun tradesFromPositions(portfolioId: Long): List<TradeDto> = emptyList()
    /** Текущий адрес сервера. */
    val serverUrl: String
    /** По умолчанию отчёт не поддерживается. */
    suspend fun report(format: String, portfolioId: Long?): ReportDto =
        throw ApiError("not_supported", "На сервере произошла ошибка. Попробуйте ещё раз позже")
    suspend fun logout()
}
