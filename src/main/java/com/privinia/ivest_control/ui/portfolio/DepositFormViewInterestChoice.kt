/*
 * Exposes interestChoice as a string-to-string function object.
 */
package com.privinia.ivest_control.ui.portfolio

private object DepositFormViewInterestChoice : (String) -> String {
  override fun invoke(mode: String) = interestChoice(mode)
}
