/*
 * Serializable singleton with no state, so its type alone identifies it.
 */
package com.privinia.ivest_control.ui.main

import kotlinx.serialization.Serializable

@Serializable object ProfileRoute
