package com.privinia.ivest_control.domain.portfolio

/**
 * Цвет-метка портфеля. В хранилище пишется [key], для отрисовки берётся [argb].
 */
enum class PortfolioColor(val key: String, val argb: Long) {
    YELLOW("yellow", 0xFFF5C542L),
    PINK("pink", 0xFFE573A8L),
    TEAL("teal", 0xFF26A69AL),
    PURPLE("purple", 0xFF7E57C2L),
    BLUE("blue", 0xFF42A5F5L),
    BROWN("brown", 0xFF8D6E63L),
    GREEN("green", 0xFF66BB6AL),
    ORANGE("orange", 0xFFFFA726L),
    GREY("grey", 0xFF78909CL);

    companion object {
        /** Цвет по порядковому номеру портфеля: палитра идёт по кругу, отрицательный индекс тоже допустим. */
        fun default(index: Int): PortfolioColor =
            entries[java.lang.Math.floorMod(index, entries.size)]

        fun fromKey(key: String?): PortfolioColor? = entries.find { it.key == key }

        /**
         * Сохранённый цвет по ключу; если ключ пустой или неизвестный — цвет по номеру
         * портфеля через [default].
         */
        fun resolve(savedKey: String?, index: Int): PortfolioColor =
            fromKey(savedKey) ?: default(index)
    }
}
