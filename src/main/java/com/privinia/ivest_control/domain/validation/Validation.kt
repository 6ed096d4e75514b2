package com.privinia.ivest_control.domain.validation

import com.privinia.ivest_control.domain.format.PY_SPACE_CLASS
import com.privinia.ivest_control.domain.format.isPySpace
import com.privinia.ivest_control.domain.format.pyCollapseSpaces
import com.privinia.ivest_control.domain.format.pyLen
import com.privinia.ivest_control.domain.format.pySplitLines
import com.privinia.ivest_control.domain.format.pyStrip
import com.privinia.ivest_control.domain.i18n.tr
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Base64

/*
 * Проверка пользовательского ввода. Каждая функция возвращает очищенное значение
 * или бросает [InputError] с понятным пользователю сообщением.
 */

const val TOKEN_MIN = 20            // короче – бракуем как "ввод не завершён"
const val TOKEN_MAX = 1000          // длиннее – не токен брокера
const val TOKEN_FILE_MAX_BYTES = 4096
const val NAME_MAX = 30
const val EMAIL_MAX = 254
const val PERSON_NAME_MAX = 100
const val PASSWORD_MAX = 128

/**
 * Невидимые символы (zero-width, word joiner, BOM, мягкий перенос), которые считаются
 * недопустимыми наравне с управляющими.
 */
private val INVISIBLE: Set<Int> = setOf(0x200B, 0x200C, 0x200D, 0x2060, 0xFEFF, 0x00AD)

/** Есть ли в тексте управляющий, форматирующий, суррогатный, приватный или невидимый символ. */
fun hasControl(text: String): Boolean =
    text.codePoints().anyMatch { cp ->
        val t = Character.getType(cp).toByte()
        val isC0C1 = t == Character.CONTROL || t == Character.FORMAT || t == Character.PRIVATE_USE || t == Character.SURROGATE
        isC0C1 || cp in INVISIBLE
    }

/** Допустимый набор символов токена. */
private val TOKEN_RE = Regex("[A-Za-z0-9._\\-+/=]+")

/** Формат токена T-Банка. */
private val TBANK_RE = Regex("t\\..+")

/**
 * Расширение имени файла вместе с точкой или "", если его нет. Учитываются разделители
 * `\` и `/`, а также буква диска в начале пути.
 */
private fun windowsSuffix(path: String): String {
    var base = path.trimEnd(*charArrayOf('.', ' '))
    val lastSlash = maxOf(base.lastIndexOf('\\'), base.lastIndexOf('/'))
    if (lastSlash >= 0) base = base.substring(lastSlash + 1)

    // "C:foo.txt" – буква и двоеточие в начале считаются диском.
    if (lastSlash < 0 && base.length >= 2 && base[1] == ':' && base[0].isLetter()) {
        base = base.substring(2)
    }

    val dot = base.lastIndexOf('.')
    return if (dot > 0) base.substring(dot) else ""
}

/**
 * Очищает вставленный или прочитанный из файла токен → готовая строка или
 * понятная ошибка. Для [broker] "tbank" и "" дополнительно проверяется формат брокера.
 */
fun cleanToken(raw: String?, broker: String = ""): String {
    val stripped = pyStrip(raw ?: "")
    val s = pyStrip(stripped.trim(*charArrayOf('"', '\'', '`', '«', '»', '“', '”', '„', '‘', '’')))
    if (s.isEmpty()) throw InputError("Вставьте токен")

    if ('\n' in s || '\r' in s) {
        throw InputError(
            "Токен — это одна строка. Похоже, вставилось несколько строк",
        )
    }

    if (s.codePoints().anyMatch { isPySpace(it) }) {
        throw InputError("В токене не должно быть пробелов — скопируйте его заново целиком")
    }
    if (pyLen(s) < TOKEN_MIN) {
        throw InputError("Токен слишком короткий — скопируйте его из кабинета брокера целиком")
    }
    if (pyLen(s) > TOKEN_MAX) {
        throw InputError(tr("Токен слишком длинный (больше {0} символов) — это не токен брокера", TOKEN_MAX))
    }
    if (!TOKEN_RE.matches(s)) {
        throw InputError("В токене есть недопустимые символы (допустимы латиница, цифры и . _ - + / =)")
    }
    if (broker == "tbank" && !TBANK_RE.matches(s)) {
        throw InputError("Токен Т-Банка начинается с «t.» — проверьте, что скопирован токен Т-Инвестиций")
    }

    if (broker == "") bcsTokenProblem(s)?.let { throw InputError(it) }

    return s
}

/** Поиск claim azp в payload токена. */
private val BCS_AZP: Regex = Regex("\"azp\"\\s*:\\s*\"([^\"]*)\"")

/**
 * `null` – токен годен для режима чтения; иначе описание проблемы для пользователя.
 * Payload читается без проверки подписи.
 */
fun bcsTokenProblem(token: String): String? {
    val parts = token.split('.')
    var azp: String? = null
    if (parts.size == 3) {
        try {
            val payload = Base64.getUrlDecoder().decode(parts[1].trimEnd('='))
            azp = BCS_AZP.find(String(payload, Charsets.UTF_8))?.groupValues?.get(1)
        } catch (e: IllegalArgumentException) {
            // кривой base64 – azp не определён
        }
    }
    return when (azp) {
        "trade-api-read" -> null
        "trade-api-write" ->
            "Это токен БКС для торговли — для приложения создайте токен только для чтения " +
                "(им нельзя выставлять заявки)"
        else ->
            "Это не токен API БКС для чтения — скопируйте его из веб-версии БКС Мир " +
                "инвестиций целиком"
    }
}

/**
 * Токен из содержимого выбранного файла: файл должен быть текстом UTF-8 с единственной
 * непустой строкой.
 */
fun tokenFromFileBytes(data: ByteArray, broker: String = ""): String {
    if (data.size > TOKEN_FILE_MAX_BYTES) {
        throw InputError(
            tr(
                "Файл слишком большой для токена (больше {0} КБ) — выберите " +
                    "файл, в котором только токен",
                TOKEN_FILE_MAX_BYTES / 1024,
            ),
        )
    }

    // Нулевой байт – признак двоичного файла.
    if (data.any { it == 0.toByte() }) {
        throw InputError("Это не текстовый файл — выберите .txt, в котором только токен")
    }

    // Строгое декодирование: битые UTF-8 байты дают ошибку, а не символы-заменители.
    val text = try {
        val decoded = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(data))
            .toString()
        decoded.removePrefix("\uFEFF")
    } catch (e: CharacterCodingException) {
        throw InputError(
            "Файл не в текстовом формате UTF-8 — выберите .txt, в котором только токен",
        )
    }

    val lines = pySplitLines(text).map { pyStrip(it) }.filter { it.isNotEmpty() }

    if (lines.isEmpty()) throw InputError("Файл пустой — в нём должен быть токен")

    if (lines.size > 1) {
        throw InputError(
            "В файле больше одной строки — в нём должен быть только токен",
        )
    }

    return cleanToken(lines[0], broker)
}

/** Допустимые расширения файла с токеном; "" – файл без расширения. */
private val TOKEN_FILE_EXTENSIONS: Set<String> = setOf(".txt", ".token", "")

/** Бросает [InputError], если расширение файла с токеном не поддерживается. */
fun checkTokenFileName(name: String?) {
    val suffix = windowsSuffix(name ?: "").lowercase()
    if (suffix !in TOKEN_FILE_EXTENSIONS) {
        throw InputError("Выберите текстовый файл .txt с токеном")
    }
}

// ── Имя портфеля ─────────────────────────────────────────────────────────────

/**
 * Чистит имя портфеля → готовое имя или понятная ошибка.
 */
fun cleanPortfolioName(raw: String?): String {
    val collapsed = pyCollapseSpaces(raw ?: "")
    if (collapsed.isEmpty()) throw InputError("Введите название портфеля")
    if (pyLen(collapsed) > NAME_MAX) {
        throw InputError(tr("Название — не длиннее {0} символов", NAME_MAX))
    }
    if (hasControl(collapsed) || '<' in collapsed || '>' in collapsed) {
        throw InputError("В названии есть недопустимые символы")
    }
    return collapsed
}

// ── Форма входа ──────────────────────────────────────────────────────────────

private val NOT_AT_OR_SPACE = "[^@" + PY_SPACE_CLASS.removeSurrounding("[", "]") + "]"
private val EMAIL_RE: Regex = Regex(
    "^" + NOT_AT_OR_SPACE + "+@" + NOT_AT_OR_SPACE + "+\\." + NOT_AT_OR_SPACE + "+$",
)

/** Очищает email → готовый адрес или понятная ошибка. */
fun cleanEmail(raw: String?): String {
    val email = pyStrip(raw ?: "")
    if (email.isEmpty()) throw InputError("Введите email")
    if (pyLen(email) > EMAIL_MAX || hasControl(email) || !EMAIL_RE.matches(email)) {
        throw InputError("Проверьте email — он выглядит неправильно")
    }
    return email
}

/** "" если поле не заполнено; иначе очищенное имя. */
fun cleanPersonName(raw: String?): String {
    val name = pyCollapseSpaces(raw ?: "")
    if (pyLen(name) > PERSON_NAME_MAX) {
        throw InputError(tr("Имя — не длиннее {0} символов", PERSON_NAME_MAX))
    }
    if (hasControl(name) || '<' in name || '>' in name) {
        throw InputError("В имени есть недопустимые символы")
    }
    return name
}

/**
 * Очищает вставленный логин: управляющие, форматирующие и невидимые символы выбрасываются,
 * а не отклоняют вставку целиком. Окружающие пробелы обрезаются, внутренние остаются.
 */
fun cleanPastedLogin(raw: String?): String {
    val sb = StringBuilder()
    (raw ?: "").codePoints().forEach { cp ->
        val t = Character.getType(cp).toByte()
        val isC0C1 = t == Character.CONTROL || t == Character.FORMAT
        if (!isC0C1 && cp !in INVISIBLE) sb.appendCodePoint(cp)
    }
    return pyStrip(sb.toString())
}

/** Отклоняет слишком длинный пароль и пароль с управляющими или невидимыми символами. Пробелы не трогаем. */
fun checkPasswordInput(password: String?) {
    val p = password ?: ""
    if (pyLen(p) > PASSWORD_MAX) {
        throw InputError(tr("Пароль — не длиннее {0} символов", PASSWORD_MAX))
    }
    if (hasControl(p)) {
        throw InputError(
            "В пароле есть невидимые или управляющие символы — наберите его заново",
        )
    }
}
