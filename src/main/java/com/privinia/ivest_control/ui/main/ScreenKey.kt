/*
 * String keys for screens, with portfolio keys encoded as p:<id>.
 */
package com.privinia.ivest_control.ui.main

object ScreenKey {
    const val ALL = "all"
    const val PORTFOLIOS = "portfolios"
    const val ANALYTICS = "analytics"
    const val CALENDAR = "calendar"
    const val SETTINGS = "settings"
    fun portfolio(id: Long) = "p:$id"
    /**
     * Returns null without the p: prefix or for a non-numeric id such as p:x.
     */
    fun portfolioId(key: String): Long? = key.removePrefix("p:").takeIf { key.startsWith("p:") }?.toLongOrNull()
}
