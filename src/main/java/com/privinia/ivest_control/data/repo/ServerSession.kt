/*
 * Implements six repository and source interfaces by forwarding each call to one ApiClient held in
 * a reassignable field, so all of them share a single server and sign-in state. Every client is
 * built with the same refresh token store, HTTP client, device name, cleartext flag and logger;
 * only the URL differs between clients. Switching servers swaps the client, and later calls go to
 * the new one. Restoring a session runs under a mutex, and calls that return a server message are
 * unwrapped to its text.
 */
package com.privinia.ivest_control.data.repo

import com.privinia.ivest_control.data.api.ApiClient
import com.privinia.ivest_control.data.api.ServerUrl
import com.privinia.ivest_control.data.dto.BrokerDto
import com.privinia.ivest_control.data.dto.BrokerTradesDto
import com.privinia.ivest_control.data.dto.CalendarDto
import com.privinia.ivest_control.data.dto.DepositDto
import com.privinia.ivest_control.data.dto.DepositRequest
import com.privinia.ivest_control.data.dto.ImportResultDto
import com.privinia.ivest_control.data.dto.InstrumentDto
import com.privinia.ivest_control.data.dto.LogoDto
import com.privinia.ivest_control.data.dto.OverviewDto
import com.privinia.ivest_control.data.dto.PortfolioDto
import com.privinia.ivest_control.data.dto.ReportDto
import com.privinia.ivest_control.data.dto.TradeDto
import com.privinia.ivest_control.data.dto.TradeRequest
import com.privinia.ivest_control.data.dto.UpdatePortfolioRequest
import com.privinia.ivest_control.data.dto.UserDto
import com.privinia.ivest_control.data.session.RefreshTokenStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * Сеанс с активным сервером. Делегирует запросы текущему [ApiClient], который пересоздаётся при смене сервера
 * ([useServer]).
 */
class ServerSession(
    initialUrl: String,
    private val store: RefreshTokenStore,
    private val http: OkHttpClient,
    private val deviceName: String,
    private val allowCleartext: Boolean,
    private val log: ((String) -> Unit)?,
) : AuthRepository, MarketRepository, AccountRepository, TradesRepository, DepositsRepository, LogoSource {

    /**
     * Volatile so that a client swapped in by useServer is visible to coroutines reading this
     * field on other threads.
     */
    @Volatile
    var api: ApiClient = newClient(initialUrl)
        /**
         * Within the shown code only the initializer and useServer assign this field.
         */
        private set

    /**
     * Read through the current client, so it changes after a switch; useServer compares against
     * this value.
     */
    override val serverUrl: String get() = api.baseUrl

    /**
     * Whatever the current client reports, or null; it follows a server switch because it reads
     * through the field.
     */
    override fun logoAccess(): String? = api.currentAccess()

    private fun newClient(url: String): ApiClient =
        ApiClient(url, store, deviceName, allowCleartext, http = http, log = log)

    /**
     * Переключает активный сервер; [api] пересоздаётся только при смене нормализованного базового URL, иначе текущий
     * клиент (с его токенами и состоянием входа) сохраняется.
     */
    override fun useServer(url: String) {
        // Calling this twice with the same address keeps the first client and its sign-in; a
        // different address drops the old client's in-memory state, while the shared token store
        // stays.
        if (ServerUrl.normalize(url, allowCleartext) != api.baseUrl) api = newClient(url)
    }

    /**
     * Blank or whitespace-only rules come back as null rather than empty text.
     */
    override suspend fun passwordRules(): String? = api.passwordRules().rules.takeIf { it.isNotBlank() }
    override suspend fun login(email: String, password: String): UserDto = api.login(email, password)

    /** Восстановление сессии; сериализовано, см. [ApiClient.restore]. Возвращает [UserDto], либо null. */
    private val restoreLock = Mutex()
    /**
     * Concurrent callers run one at a time, so a second caller that waited for a successful
     * restore of the same email takes the early return below instead of restoring again.
     */
    override suspend fun restore(email: String): UserDto? = restoreLock.withLock {
        // With no cached user, a UserDto carrying only the client's email is built, its other
        // fields left at their defaults.
        if (api.signedInAs(email)) return@withLock api.user ?: UserDto(email = api.email)
        // A false result from the client means nothing could be restored, and callers get null.
        if (!api.restore(email)) return@withLock null
        api.user ?: UserDto(email = api.email)
    }

    fun signedIn(): Boolean = api.signedIn()
    /**
     * A null name is sent as an empty string, and only the response message is returned.
     */
    override suspend fun register(email: String, password: String, name: String?): String = api.register(email, password, name.orEmpty()).message
    override suspend fun resendVerification(email: String): String = api.resendVerification(email).message
    override suspend fun forgotPassword(email: String): String = api.forgotPassword(email).message
    override suspend fun portfolios(): List<PortfolioDto> = api.portfolios()
    override suspend fun brokers(): List<BrokerDto> = api.brokers()
    override suspend fun overview(period: String, refresh: Boolean): OverviewDto = api.overview(period, refresh)
    /**
     * The client stays in the field after logout; only useServer replaces it.
     */
    override suspend fun logout() = api.logout()
    override suspend fun createPortfolio(name: String, broker: String, token: String?, taxRegime: String, brand: String?): PortfolioDto =
        api.createPortfolio(name, broker, token, taxRegime, brand)
    /**
     * Only sort is set; the other request fields keep their defaults.
     */
    override suspend fun setPortfolioSort(id: Long, sort: Int): PortfolioDto =
        api.updatePortfolio(id, UpdatePortfolioRequest(sort = sort))
    override suspend fun renamePortfolio(id: Long, name: String): PortfolioDto = api.updatePortfolio(id, UpdatePortfolioRequest(name = name))
    /**
     * Token, broker and the drop-trades flag travel in one update request; the other fields keep
     * their defaults.
     */
    override suspend fun connectToken(id: Long, broker: String, token: String, dropTrades: Boolean): PortfolioDto =
        api.updatePortfolio(id, UpdatePortfolioRequest(token = token, broker = broker, dropTrades = dropTrades))
    override suspend fun deletePortfolio(id: Long) = api.deletePortfolio(id)
    override suspend fun calendar(refresh: Boolean): CalendarDto = api.calendar(refresh)
    override suspend fun report(format: String, portfolioId: Long?): ReportDto = api.report(format, portfolioId)
    override suspend fun deleteAccount(password: String) = api.deleteAccount(password)

    override suspend fun trades(portfolioId: Long): List<TradeDto> = api.trades(portfolioId)
    /**
     * The before value is passed unchanged; it is null when the caller relies on the interface
     * default.
     */
    override suspend fun brokerTrades(portfolioId: Long, before: String?): BrokerTradesDto = api.brokerTrades(portfolioId, before)
    override suspend fun addTrade(portfolioId: Long, trade: TradeRequest): TradeDto = api.addTrade(portfolioId, trade)
    override suspend fun deleteTrade(portfolioId: Long, tradeId: Long) = api.deleteTrade(portfolioId, tradeId)
    /**
     * The raw bytes, file name and replace flag are forwarded unchanged in one call.
     */
    override suspend fun importTrades(portfolioId: Long, data: ByteArray, filename: String, replace: Boolean): ImportResultDto =
        api.importTrades(portfolioId, data, filename, replace)
    override suspend fun deposits(portfolioId: Long): List<DepositDto> = api.deposits(portfolioId)
    override suspend fun addDeposit(portfolioId: Long, deposit: DepositRequest): DepositDto = api.addDeposit(portfolioId, deposit)
    override suspend fun updateDeposit(portfolioId: Long, depositId: Long, deposit: DepositRequest): DepositDto =
        api.updateDeposit(portfolioId, depositId, deposit)
    override suspend fun deleteDeposit(portfolioId: Long, depositId: Long) = api.deleteDeposit(portfolioId, depositId)
    override suspend fun instruments(query: String): List<InstrumentDto> = api.instruments(query)
    override suspend fun tickerLogos(tickers: List<String>): Map<String, LogoDto> = api.tickerLogos(tickers)
    override suspend fun deleteToken(portfolioId: Long): PortfolioDto = api.deleteToken(portfolioId)
    override suspend fun tradesFromPositions(portfolioId: Long): List<TradeDto> = api.tradesFromPositions(portfolioId)

}
