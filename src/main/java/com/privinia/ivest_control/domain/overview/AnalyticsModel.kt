package com.privinia.ivest_control.domain.overview

import kotlin.math.sqrt

// Разбивки «по классам» и «по бумагам», доли в процентах и дуги сегментов диаграммы.
object AnalyticsModel {

    // Переключатель разбивки.
    const val BY_CLASS = 0
    const val BY_PAPER = 1

    // Оставляет [max] неисключённых долей и все исключённые, остаток сворачивает в одну долю
    // [otherKey]/[otherTitle]. Если долей не больше [max], список возвращается как есть.
    fun withOther(all: List<Share>, excluded: Set<String>, max: Int,
                  otherKey: String, otherTitle: String): List<Share> {
        val included = all.filterNot { it.key in excluded }
        // The input comes back unchanged, in its own order and without an "other" share.
        if (included.size <= max) return all
        // Excluded shares are always kept and do not count against max. The "other" share goes
        // last whatever its size.
        val top = included.take(max) + all.filter { it.key in excluded }
        val tail = included.drop(max).sumOf { it.value }
        return top.sortedByDescending { it.value } + Share(otherKey, otherTitle, tail)
    }

    // Ключи из [before], которых нет в [now], встают сразу после ближайшего предыдущего ключа,
    // уже стоящего в списке, а если такого нет — в начало.
    fun mergeOrder(before: List<String>, now: List<String>): List<String> {
        val out = now.toMutableList()
        for ((i, key) in before.withIndex()) {
            if (key !in out) {
                val anchor = before.take(i).lastOrNull { it in out }
                // Inserting after the anchor keeps a removed key in its old relative position.
                out.add(if (anchor == null) 0 else out.indexOf(anchor) + 1, key)
            }
        }
        return out
    }

    // Доли в % от суммы неисключённых. Исключённые и пустая сумма дают ноль.
    fun percent(shares: List<Share>, excluded: Set<String>): Map<String, Double> {
        val visibleTotal = shares.filterNot { it.key in excluded }.sumOf { it.value }
        return shares.associate { s ->
            val p = if (s.key in excluded || visibleTotal <= 0) 0.0 else s.value / visibleTotal * 100.0
            s.key to p
        }
    }

    const val ARC_GAP = 1.6f  // шов между сегментами, в градусах
    const val ARC_SMALL_MIN = 2.5f  // дно дуги мелкого сегмента
    const val ARC_SMALL_MAX = 8.0f  // потолок дуги мелкого сегмента
    private const val SMALL_PCT = 4.4444447f  // доля, с которой дуга мелкого сегмента достигает потолка

    // Дуга мелкого сегмента: от ARC_SMALL_MIN до ARC_SMALL_MAX по корню доли.
    fun smallArc(percent: Double): Float {
        // Example: 1.1111% gives t = sqrt(0.25) = 0.5, so the arc is 0.5 * 5.5 + 2.5 = 5.25°. From
        // 4.4444% up the arc stays at 8°.
        val t = sqrt((percent / SMALL_PCT).coerceAtMost(1.0)).toFloat()
        return t * (ARC_SMALL_MAX - ARC_SMALL_MIN) + ARC_SMALL_MIN
    }

    // Дуги сегментов на 180° за вычетом швов. Сегмент, которому пропорциональная дуга меньше
    // smallArc, получает smallArc, остальные делят оставшееся пропорционально долям. Если мелкие
    // не помещаются целиком, их дуги сжимаются до доступного места.
    fun arcSweeps(percents: List<Double>, gap: Float = ARC_GAP): List<Float> {
        val present = percents.indices.filter { percents[it] > 0.0 }
        if (present.isEmpty()) return percents.map { 0f }
        val available = 180f - (present.size - 1) * gap  // полукруг минус швы
        val small = LinkedHashSet<Int>()
        // Repeats because every segment moved to small takes its fixed arc out of room, which can
        // push more segments below their smallArc. It stops when a pass adds nothing or every
        // segment is small.
        do {
            val big = present.filterNot { it in small }
            val bigSum = big.sumOf { percents[it] }
            val room = available - small.sumOf { smallArc(percents[it]).toDouble() }.toFloat()
            val added = big.filter { bigSum <= 0.0 || percents[it] / bigSum * room < smallArc(percents[it]) }
            small += added
        } while (added.isNotEmpty() && small.size != present.size)
        val big = present.filterNot { it in small }
        val bigSum = big.sumOf { percents[it] }
        val floor = small.sumOf { smallArc(percents[it]).toDouble() }.toFloat()
        // With no big segments, or when the small arcs exceed the space, they are scaled to fill
        // exactly available. rest is then zero.
        val scale = if (big.isNotEmpty() && !(floor > available)) 1f else available / floor
        val rest = available - floor * scale
        return percents.indices.map { i ->
            when {
                i !in present -> 0f
                i in small -> smallArc(percents[i]) * scale
                else -> (percents[i] / bigSum * rest).toFloat()
            }
        }
    }

    // Доли по классам: группы с положительной стоимостью, по убыванию.
    fun byClass(groups: List<PositionGroup>): List<Share> =
        groups.filter { it.value > 0 }.map { Share(it.key, it.title, it.value) }
            .sortedByDescending { it.value }

    // Доли по бумагам с ключом «группа|строка». Подпись — тикер, а для депозитов и пустого тикера
    // имя. Строки с одинаковым ключом суммируются, подпись берётся у первой.
    fun byPaper(groups: List<PositionGroup>): List<Share> =
        groups.flatMap { g ->
            g.rows.filterNot { it.value <= 0.0 }.map { r ->
                val head = if (r.ticker.isNotBlank() && r.deposit == null) r.ticker else r.name
                // The group prefix keeps the same row key in different groups as separate shares.
                val key = "${g.key}|${r.key}"
                key to Share(key, head, r.value)
            }
        }.groupBy { it.first }.map { (_, v) ->
            val s = v.first().second
            s.copy(value = v.sumOf { it.second.value })
        }.sortedByDescending { it.value }
}
