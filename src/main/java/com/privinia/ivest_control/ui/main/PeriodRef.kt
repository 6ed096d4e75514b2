/*
 * Exposes setPeriod of a bound MainViewModel as a (Period) function; the recorded signature names
 * the Period type from this package.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PeriodRef(receiver_: Any) : 

    FunctionReferenceImpl(1, receiver_, MainViewModel::class.java, "setPeriod", "setPeriod(Lcom/privinia/ivest_control/ui/main/Period;)V", 0), 
        (Period) -> Any? {

    override fun invoke(p1: Period) {
        (this.receiver as MainViewModel).setPeriod(p1)
    }
}
