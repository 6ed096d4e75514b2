/*
 * Declares the per-portfolio trade operations and an instrument search; ServerSession implements
 * it by forwarding each call to its current client.
 */
package com.privinia.ivest_control.data.repo

import com.privinia.ivest_control.data.dto.BrokerTradesDto
import com.privinia.ivest_control.data.dto.ImportResultDto
import com.privinia.ivest_control.data.dto.InstrumentDto
import com.privinia.ivest_control.data.dto.TradeDto
import com.privinia.ivest_control.data.dto.TradeRequest

interface TradesRepository {
    suspend fun trades(portfolioId: Long): List<TradeDto>
    /**
     * Callers may omit before, which then defaults to null.
     */
    suspend fun brokerTrades(portfolioId: Long, before: String? = null): BrokerTradesDto
    suspend fun addTrade(portfolioId: Long, trade: TradeRequest): TradeDto
    suspend fun deleteTrade(portfolioId: Long, tradeId: Long)
    suspend fun importTrades(portfolioId: Long, data: ByteArray, filename: String, replace: Boolean): ImportResultDto
    suspend fun instruments(query: String): List<InstrumentDto>
}
