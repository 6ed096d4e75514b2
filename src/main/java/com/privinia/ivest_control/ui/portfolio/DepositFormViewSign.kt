/*
 * Exposes sign as a function object taking a currency code.
 */
package com.privinia.ivest_control.ui.portfolio

private object DepositFormViewSign : (String) -> String {
  override fun invoke(currency: String) = sign(currency)
}
