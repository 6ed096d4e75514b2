/*
 * Covers the input checks for broker tokens, token files and email. Each accepted input comes back
 * cleaned. Each rejected one throws InputError, and rejects compares its message, which names the
 * rule broken.
 */
package com.privinia.ivest_control.domain

import com.privinia.ivest_control.domain.validation.InputError
import com.privinia.ivest_control.domain.validation.checkTokenFileName
import com.privinia.ivest_control.domain.validation.cleanEmail
import com.privinia.ivest_control.domain.validation.cleanToken
import com.privinia.ivest_control.domain.validation.tokenFromFileBytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.Base64

class ValidationTest {
    /**
     * A well-formed token of the "tbank" kind: the "t." prefix, then only letters, digits, "-" and
     * "_".
     */
    private val tbank = "t.AbCdEfGhIjKlMnOpQrStUvWxYz0123456789-_"

    private fun rejects(expected: String, block: () -> Unit) {
        assertEquals(expected, assertThrows(InputError::class.java, block).message)
    }

    @Test
    fun tbankTokenIsAcceptedWithoutItsQuotes() {
        // Surrounding spaces, the «» quotes and the trailing non-breaking space are all stripped.
        assertEquals(tbank, cleanToken("  «$tbank»\u00A0", "tbank"))
    }

    @Test
    fun badTokensAreRejectedWithTheirMessages() {
        rejects("Вставьте токен") { cleanToken(" ", "tbank") }
        rejects("Токен — это одна строка. Похоже, вставилось несколько строк") { cleanToken("$tbank\n$tbank", "tbank") }
        rejects("В токене не должно быть пробелов — скопируйте его заново целиком") { cleanToken("t.abc defghijklmnopqrstuvw", "tbank") }
        rejects("Токен слишком короткий — скопируйте его из кабинета брокера целиком") { cleanToken("t.short", "tbank") }
        rejects("В токене есть недопустимые символы (допустимы латиница, цифры и . _ - + / =)") { cleanToken("t.абвгдеёжзийклмнопрст", "tbank") }
        rejects("Токен Т-Банка начинается с «t.» — проверьте, что скопирован токен Т-Инвестиций") { cleanToken("x" + tbank, "tbank") }
    }

    @Test
    fun bcsTokenNeedsTheReadOnlyAzpClaim() {
        // Builds header.payload.signature with a fixed header and signature; only the azp claim in
        // the URL-safe Base64 payload changes.
        fun jwt(azp: String): String {
            val enc = Base64.getUrlEncoder()
            val payload = enc.encodeToString("{\"azp\": \"$azp\"}".toByteArray())
            return "eyJhbGciOiJIUzI1NiJ9." + payload + ".c2lnbmF0dXJlc2lnbmF0dXJl"
        }
        val read = jwt("trade-api-read")
        // With the empty kind, an azp of trade-api-read passes unchanged and trade-api-write is
        // refused.
        assertEquals(read, cleanToken(read, ""))
        rejects("Это токен БКС для торговли — для приложения создайте токен только для чтения (им нельзя выставлять заявки)") {
            cleanToken(jwt("trade-api-write"), "")
        }
    }

    @Test
    fun tokenFileIsOneLineWithBomAndCrlf() {
        // The BOM bytes, then the token with CRLF line ends and a trailing blank line; the BOM and
        // the empty lines fall away.
        val bytes = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "$tbank\r\n\r\n".toByteArray()
        assertEquals(tbank, tokenFromFileBytes(bytes, "tbank"))
        rejects("Это не текстовый файл — выберите .txt, в котором только токен") {
            // Bytes that do not read as text are refused as not a text file.
            tokenFromFileBytes(byteArrayOf(0x50, 0x4B, 0x03, 0x04, 0x00, 0x00), "tbank")
        }
        rejects("В файле больше одной строки — в нём должен быть только токен") {
            tokenFromFileBytes("$tbank\r\n$tbank".toByteArray(), "tbank")
        }
        // Returns without an exception: a Windows path and an upper-case .TXT extension are
        // accepted.
        checkTokenFileName("C:\\Users\\me\\token.TXT")
        rejects("Выберите текстовый файл .txt с токеном") { checkTokenFileName("token.pdf") }
    }

    @Test
    fun emailNeedsAnAtAndADottedDomain() {
        assertEquals("user@example.com", cleanEmail(" user@example.com "))
        // There is no "@" here, so the email is refused.
        rejects("Проверьте email — он выглядит неправильно") { cleanEmail("ab.c") }
    }
}
