package com.privinia.ivest_control.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Строка «событий у бумаг» с бэка: будущий купон / дивиденд или полученная
 * выплата. Суммы — в валюте бумаги.
 *
 * Поля с составными именами сериализуются под snake_case-ключами через SerialName.
 */
@Serializable
data class CalendarRowDto(
    val date: String? = null,           // ISO YYYY-MM-DD; null = дата не объявлена
    val kind: String? = null,           // "coupon" | "dividend"
    val name: String = "",
    val isin: String = "",
    val currency: String = "RUB",
    val amount: Double? = null,         // предстоящая выплата: на 1 бумагу, в валюте
    val qty: Double = 0.0,              // предстоящая выплата: сколько бумаг на record-date
    /** Раскладка выплаты по портфелям: портфель → сумма (в валюте бумаги). */
    @SerialName("by_portfolio")
    val byPortfolio: Map<String, Double?> = emptyMap(),
    val nominal: Double? = null,        // купон: номинал (null, если недоступен)
    val received: Boolean = false,      // есть подтверждённая выплата
    /** Начислено по валютам (ключ — ISO-код, значение — сумма),
     *  если received (иначе null). */
    val paid: Map<String, Double?>? = null,
    /** Не подтверждено, но ожидается → строка как «ожидаемая».
     *  null/false = факт или обычная. */
    val expected: Boolean? = null,
    /** ISO-дата record-date (когда считается держание). */
    @SerialName("record_date")
    val recordDate: String? = null,
    /** true, когда дата выплаты подтверждена, а не прогноз из record_date. */
    @SerialName("payment_known")
    val paymentKnown: Boolean? = null,
    /** true, если дата выплаты оценочная и выплату могут перенести. */
    @SerialName("payment_estimated")
    val paymentEstimated: Boolean? = null,
    /** ISO-дата, к которой привязана «Выплата» в строке; отдельно
     *  от начисления (`date`). */
    @SerialName("payment_date")
    val paymentDate: String? = null,
    val period: ReportPeriodDto? = null,
)
