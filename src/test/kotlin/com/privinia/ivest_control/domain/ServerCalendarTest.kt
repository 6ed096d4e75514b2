/*
 * Feeds hand-written server calendar JSON through ServerCalendar.fromDto and checks the result.
 * Portfolio ids become names, and unknown ids stay as their number. Currencies are upper-cased and
 * zero rates dropped. Rows of an unknown kind are left out.
 */
package com.privinia.ivest_control.domain

import com.privinia.ivest_control.data.dto.CalendarDto
import com.privinia.ivest_control.domain.calendar.ServerCalendar
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

class ServerCalendarTest {
    @Test
    fun serverCalendarMapsToTheAppsRows() {
        // ignoreUnknownKeys lets unknown_field through the decoder.
        val dto = Json { ignoreUnknownKeys = true }.decodeFromString<CalendarDto>(
            """{"today":"2026-12-16","portfolios":[{"id":1,"name":"ИИС"},{"id":2,"name":"Вклады"}],
            "rows":[
              {"date":"2026-12-20","kind":"interest","name":"Вклад","currency":"rub","amount":150.5,
               "by_portfolio":{"2":150.5},"received":true,"paid":{"2":150.5}},
              {"date":"2026-12-18T10:00:00","kind":"coupon","name":"","isin":"RU000A","amount":30.0,
               "qty":2,"by_portfolio":{"1":60.0,"9":null}},
              {"date":"2026-12-19","kind":"unknown","name":"x"}],
            "rates":{"usd":95.0,"eur":0},"failed":[1,7],"missing_schedules":["RU1"],"unknown_field":1}""",
        )
        val data = ServerCalendar.fromDto(dto)
        assertEquals(LocalDate.of(2026, 12, 16), data.today)
        assertEquals(listOf("ИИС", "Вклады"), data.order)
        assertEquals(listOf("ИИС", "7"), data.failed)
        assertEquals(listOf("RU1"), data.missing)
        assertEquals(mapOf("USD" to 95.0), data.rates)
        // Three rows in, two out: the "unknown" kind is dropped, and the coupon on the 18th comes
        // before the interest on the 20th, the reverse of the input.
        assertEquals(2, data.rows.size)
        val coupon = data.rows[0]
        assertEquals("Купон", coupon.kind)
        // An empty name falls back to the isin.
        assertEquals("RU000A", coupon.name)
        // Portfolio 1 becomes "ИИС", unknown 9 keeps its id, and its null sum reads as 0.0.
        assertEquals(mapOf("ИИС" to 60.0, "9" to 0.0), coupon.byAccount)
        val interest = data.rows[1]
        assertEquals("Проценты по вкладу", interest.kind)
        assertEquals("RUB", interest.currency)
        assertEquals(150.5, interest.amount!!, 0.0)
        assertEquals(true, interest.received)
        assertEquals(mapOf("Вклады" to 150.5), interest.paid)
    }
}
