/*
 * Bound no-argument reference to dismissPortfolioError; FunctionReferenceImpl records arity zero,
 * the owner class, the name and its JVM signature.
 */
package com.privinia.ivest_control.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissPortfolioErrorRef(receiver_: Any) : 

    FunctionReferenceImpl(0, receiver_, MainViewModel::class.java, "dismissPortfolioError", "dismissPortfolioError()V", 0), 
        () -> Any? {

    override fun invoke() {
        (this.receiver as MainViewModel).dismissPortfolioError()
    }
}
