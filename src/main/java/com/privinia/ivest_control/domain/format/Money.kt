package com.privinia.ivest_control.domain.format

import com.privinia.ivest_control.domain.i18n.I18n
import com.privinia.ivest_control.domain.i18n.tr
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

/**
 * Форматирование денег, чисел, дат, знака и тона для UI.
 */

const val DASH = "—"
const val MASK = "•••••"
const val MINUS = "−"

/** «31 января» (RU) / «January 31» (EN). */
fun dayMonth(day: LocalDate): String = if (I18n.isEn)
    "${MONTHS_EN[day.monthValue - 1]} ${day.dayOfMonth}"
else
    "${day.dayOfMonth} ${MONTHS_GEN[day.monthValue - 1]}"

/** Название месяца [month] (1–12); RU — с заглавной буквы. */
fun monthName(month: Int): String {
    // month outside 1..12 throws IndexOutOfBoundsException.
    if (I18n.isEn) return MONTHS_EN[month - 1]
    // Locale.ROOT avoids locale-specific case rules.
    return MONTHS_NOM[month - 1].replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/** Сумма с типографским минусом; без [decimals] — 0 знаков от 1000 по модулю, иначе 2. */
fun money(x: Double, decimals: Int? = null): String {
    // The digits come from abs(x) and the sign is added separately. For example, 999.99 keeps 2
    // decimals and 1000 gets 0. -0.0 gets no minus.
    val d = decimals ?: if (abs(x) >= 1000.0) 0 else 2
    val s = if (x < 0) MINUS else ""
    return "$s${pyFixedRu(abs(x), d)}"
}

/** Сумма в рублях: `money(x)` + « ₽». */
fun rub(x: Double): String = money(x) + " ₽"

/**
 * Сумма в рублях без копеек: «1 152 640 ₽»; при [approx] — с префиксом «≈ ».
 */
fun rubShort(value: Double, approx: Boolean = false): String {
    val f = if (approx) "≈ " else ""
    return "$f${pyFixedRu(value, 0)} ₽"
}

/** Число с [decimals] знаками и типографским минусом; null — прочерк. */
fun fmtNum(x: Double?, decimals: Int = 2): String {
    if (x == null) return DASH
    val s = if (x < 0) MINUS else ""
    val body = pyFixedRu(abs(x), decimals)
    return "$s$body"
}

/** Количество: целое без дроби, дробное до 2 знаков. */
fun fmtQty(x: Double?): String =
    if (x == null) DASH else pyFixedRu(x, if (abs(x - round(x)) < 1e-9) 0 else 2)

/** То же `fmtNum`, но всегда с явным знаком: `+1 200,00 ₽` / `−300,00 ₽`; около нуля — «0». */
fun fmtSigned(x: Double?, suffix: String = "", decimals: Int = 2): String {
    if (x == null) return DASH
    // The same 0.005 cut as tone(), so the sign and the colour agree. Values that would round to
    // 0,00 show as "0".
    if (abs(x) < 0.005) return "0$suffix"
    val sign = if (x > 0) "+" else MINUS
    // abs() is passed so fmtNum never adds a second minus.
    return "$sign${fmtNum(abs(x), decimals)}$suffix"
}

/** Тон значения: UP / DOWN, для null и около нуля — MUTED. */
fun tone(x: Double?): Tone = when {
    x == null || abs(x) < 0.005 -> Tone.MUTED
    x > 0 -> Tone.UP
    else -> Tone.DOWN
}

/** Склонение по числу: plural(3, "облигация","облигации","облигаций"). */
fun plural(n: Int, one: String, few: String, many: String): String {
    if (I18n.isEn) {
        // в EN перевод может дать две формы «one|other»
        val forms = tr("$one|$few|$many").split("|")
        // Only a translation that splits into exactly two forms is used. An untranslated key
        // splits into three and falls through to the Russian rules.
        if (forms.size == 2) return "$n ${if (n == 1) forms[0] else forms[1]}"
    }
    // Kotlin's % takes the dividend's sign, so adding 10 (or 100) keeps the result non-negative.
    // For example, n = -3 gives mod10 = 7.
    val mod10 = ((n % 10) + 10) % 10
    val mod100 = ((n % 100) + 100) % 100
    val w = when {
        // For example, 21 gives one, 11 gives many, 23 gives few, and 13 gives many.
        mod10 == 1 && mod100 != 11 -> one
        mod10 in 2..4 && mod100 !in 12..14 -> few
        else -> many
    }
    return "$n $w"
}

/** Сумма на одну бумагу: «12,50 ₽ за бумагу»; без суммы — «размер ещё не объявлен». */
fun perBond(amount: Double?, currency: String, unit: String = "за бумагу"): String {
    // Zero counts as not yet announced.
    if (amount == null || amount == 0.0) return tr("размер ещё не объявлен")
    // Only RUB maps to a symbol; other codes print as given.
    val sym = if (currency == "RUB") "₽" else currency
    return "${pyFixedRu(amount, 2)} $sym ${tr(unit)}"
}

/** Полный заголовок дня для шапки ленты операций. */
fun dayTitle(day: LocalDate): String = if (I18n.isEn)
    "${WEEKDAYS_EN[day.dayOfWeek.value - 1]}, ${dayMonth(day)}"
else
    "${day.dayOfMonth} ${MONTHS_GEN[day.monthValue - 1]}, ${WEEKDAYS_FULL[day.dayOfWeek.value - 1]}"

/** Заголовок сводки «итоги месяца»: RU «за июль», EN «in July». */
fun monthTitle(today: LocalDate): String = if (I18n.isEn)
    "in ${MONTHS_EN[today.monthValue - 1]}"
else
    "за ${MONTHS_NOM[today.monthValue - 1]}"

/**
 * Изменение за день: сумма, процент от итога без дневного изменения
 * и время обновления [since] (или «за сегодня»).
 */
fun dayChangeText(total: Double?, day: Double?, since: String? = null, sign: String = "₽"): ToneText {
    if (total == null || day == null) return ToneText("", Tone.MUTED)
    val whenClause = run {
        val time = isoShort(since)
        if (time.isNotEmpty()) tr(" с {0}", time) else tr(" за сегодня")
    }
    if (abs(day) < 0.005) return ToneText("${tr("без изменений")}$whenClause", Tone.MUTED)
    // The percentage is relative to the value before today's change. For example, total 1100 and
    // day 100 give prev 1000, so +10,00%. It is omitted when prev ≤ 0.
    val prev = total - day
    val pctS = if (prev > 0) decimalComma(" (${if (day > 0) "+" else MINUS}${pyFixed(abs(day) / prev * 100, 2)}%)") else ""
    val arrow = if (day > 0) "▲ +" else "▼ "
    return ToneText("$arrow${money(day)} $sign$pctS$whenClause", if (day > 0) Tone.UP else Tone.DOWN)
}

/** Изменение «за все время»: сумма и % от [invested] (или от итога без [pl]). */
fun totalChangeText(total: Double?, pl: Double?, invested: Double? = null, sign: String = "₽"): ToneText {
    if (total == null) return ToneText(tr("ещё не обновлялся"), Tone.MUTED)
    if (pl == null) return ToneText("", Tone.MUTED)
    if (abs(pl) < 0.005) return ToneText(tr("без изменений за все время"), Tone.MUTED)
    // For example, total 1200 and pl 200 with no invested give a base of 1000, so +20,00%.
    val base = invested ?: (total - pl)
    val pctS = if (base > 0) decimalComma(" (${if (pl > 0) "+" else MINUS}${pyFixed(abs(pl) / base * 100, 2)}%)") else ""
    val arrow = if (pl > 0) "▲ +" else "▼ "
    return ToneText(
        "$arrow${money(pl)} $sign$pctS${tr(" за все время")}",
        if (pl > 0) Tone.UP else Tone.DOWN
    )
}

/** Сводка «итоги месяца» в рублях: формулировка, тон и хинт. */
fun monthChangeText(result: MonthResult?, today: LocalDate): MonthChangeText {
    if (result == null) return MonthChangeText("", Tone.MUTED, "")
    val pl = result.pl; val pct = result.pct
    // The approximation mark is shown whenever any security lacks a price on the 1st.
    val ap = if (result.unknown.isNotEmpty()) "≈ " else ""
    // The sign comes from pl, not pct, so the percentage always shows with the arrow's direction.
    val pctS = if (pct == null) "" else decimalComma(" (${if (pl >= 0) "+" else MINUS}${pyFixed(abs(pct), 2)}%)")
    val body: String
    val tone: Tone
    if (abs(pl) < 0.005) {
        body = "$ap${tr("без изменений")} ${monthTitle(today)}"; tone = Tone.MUTED
    } else {
        body = "$ap${if (pl > 0) "▲ +" else "▼ "}${money(pl)} ₽$pctS ${monthTitle(today)}"
        tone = if (pl > 0) Tone.UP else Tone.DOWN
    }
    var hint = tr("Рост цен бумаг с 1-го числа (купленные в этом месяце — от цены покупки) + полученные купоны")
    if (result.coupons != 0.0) hint += "\n" + tr("Купоны в этом месяце: {0} ₽", money(result.coupons))
    if (result.unknown.isNotEmpty()) {
        // имена непосчитанных бумаг тоже проходят через tr()
        hint += "\n" + tr("Не посчитаны (нет цены на 1-е число): {0}", result.unknown.joinToString(", ") { tr(it) })
    }
    return MonthChangeText(body, tone, hint)
}

/** Скрыть суммы маской «•••••», оставив символ валюты. */
fun maskMoney(text: String): String = MONEY_RE.replace(text) { "$MASK ${it.groupValues[1]}" }

/** (диапазон, валюта) для каждой суммы — для раскраски скрытой строки. */
fun moneySpans(text: String): List<Pair<IntRange, String>> =
    MONEY_RE.findAll(text).map { it.range to it.groupValues[1] }.toList()

/** Если [hidden] — суммы заменяются маской, иначе текст как есть. */
fun shown(text: String, hidden: Boolean): String = if (hidden) maskMoney(text) else text

/**
 * Group 1 captures the currency, which maskMoney keeps and moneySpans returns. Amounts must start
 * with a digit and may carry +, U+2212 or a hyphen, with spaces, NBSP, narrow NBSP, dots and
 * commas inside.
 */
private val MONEY_RE = Regex("[+−-]?\\p{Nd}[\\p{Nd} \u00A0\u202F.,]*$PY_SPACE_CLASS?(₽|\\\$|€|USD|CNY|EUR|HKD|usd|cny|eur)")

// Время обновления как `dd.MM HH:mm`; пробел на месте «T» допускается,
// пробуются OffsetDateTime, LocalDateTime и LocalDate.
private fun isoShort(iso: String?): String {
    if (iso.isNullOrEmpty()) return ""
    // A space at index 10, right after yyyy-MM-dd, becomes "T" so the ISO parsers accept it.
    val s = if (iso.length > 10 && iso[10] == ' ') iso.substring(0, 10) + "T" + iso.substring(11) else iso
    // The offset form is tried first because LocalDateTime.parse rejects an offset. A date alone
    // shows as 00:00, and unparseable input gives "", which the caller turns into «за сегодня».
    val time = runCatching { OffsetDateTime.parse(s).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s) }.getOrNull()
        ?: runCatching { LocalDate.parse(s).atStartOfDay() }.getOrNull()
    return time?.format(SHORT_TIME) ?: ""
}

private val SHORT_TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm")

// Названия месяцев (RU: именительный и родительный падеж) и дней недели, RU и EN.
private val MONTHS_NOM = listOf(
    "январь", "февраль", "март", "апрель", "май", "июнь",
    "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"
)
private val MONTHS_GEN = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря"
)
/**
 * Ordered Monday..Sunday to match DayOfWeek.value 1..7.
 */
private val WEEKDAYS_FULL = listOf(
    "понедельник", "вторник", "среда", "четверг", "пятница", "суббота", "воскресенье"
)
private val MONTHS_EN = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December"
)
private val WEEKDAYS_EN = listOf(
    "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
)
