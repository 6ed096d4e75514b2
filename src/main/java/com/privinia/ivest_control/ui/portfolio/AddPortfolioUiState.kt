package com.privinia.ivest_control.ui.portfolio

import com.privinia.ivest_control.data.api.ApiError
import com.privinia.ivest_control.data.dto.BrokerDto
import com.privinia.ivest_control.data.dto.PortfolioDto
import com.privinia.ivest_control.domain.catalog.Brand
import com.privinia.ivest_control.domain.catalog.Brands
import com.privinia.ivest_control.domain.catalog.PortfolioKind
import com.privinia.ivest_control.domain.format.Tone

/** Состояние экрана добавления портфеля: бренд, способ подключения и его данные, статус. */
data class AddPortfolioUiState(
    val brokers: List<BrokerDto>,
    val kind: PortfolioKind = PortfolioKind.BROKER,
    val query: String = "",
    // —— выбор бренда ——
    val brand: Brand? = null,
    val name: String = "",
    val autoName: Boolean = true,
    val regime: Regime = Regime.BROKER,
    val mode: ConnectMode = ConnectMode.TOKEN,
    val source: TokenSource = TokenSource.INPUT,
    val token: String = "",
    val tokenVisible: Boolean = false,
    val fileName: String = "",
    val noticeOpen: Boolean = false,
    val message: String = "",
    val messageTone: Tone = Tone.DOWN,
    val busy: Boolean = false,
    val created: PortfolioDto? = null,
    val sessionExpired: ApiError? = null,
) {
    /** Выбран вид «Банк». */
    val isBank get() = kind == PortfolioKind.BANK

    /** Бренд умеет работать по токену. */
    val canUseToken get() = brand?.needsToken == true

    /** Без токена: ручной бренд, или токенный бренд и выбран ручной режим. */
    val noToken get() = !canUseToken || mode == ConnectMode.MANUAL

    /** Какое значение брокера уходит на сервер; токенный бренд в ручном режиме — "manual". */
    val serverBroker: String?
        get() = when (val b = brand) {
            // No brand selected gives null, so callers must handle that before sending. A brand
            // that needs a token but is in MANUAL mode sends "manual" instead of its own broker
            // key. A brand without a token always sends its own key, even if mode still holds
            // MANUAL from an earlier brand. So noToken can be true while the brand's own key is
            // still sent.
            null -> null
            else -> if (b.needsToken && mode == ConnectMode.MANUAL) "manual" else b.broker
        }

    /** Бренды режима: каталог, отфильтрованный по брокерам, которые знает сервер. */
    val found
        get() = Brands.find(kind, query).filter { supports(it.broker) }

    /** Пока список брокеров пуст — поддерживается всё. */
    fun supports(broker: String) = brokers.isEmpty() || brokers.any { it.key == broker }

    // Токен — секрет; просочиться в лог через авто-toString тривиально, поэтому проще не открывать этот путь.
    override fun toString() = "AddPortfolioUiState(name=$name, brand=${brand?.key}, " +
            "regime=$regime, source=$source, token=***, busy=$busy)"
}
