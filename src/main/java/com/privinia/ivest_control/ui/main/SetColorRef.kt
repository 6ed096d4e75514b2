/*
 * Exposes setColor of a bound MainViewModel as a two-argument function taking a Long and a
 * PortfolioColor.
 */
package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.domain.portfolio.PortfolioColor
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetColorRef(receiver_: Any) : 

    FunctionReferenceImpl(2, receiver_, MainViewModel::class.java, "setColor", "setColor(JLcom/privinia/ivest_control/domain/portfolio/PortfolioColor;)V", 0), 
        (Long, PortfolioColor) -> Any? {

    /**
     * Both arguments are forwarded in order; the signature string records J for the Long and the
     * PortfolioColor type.
     */
    override fun invoke(p1: Long, p2: PortfolioColor) {
        (this.receiver as MainViewModel).setColor(p1, p2)
    }
}
