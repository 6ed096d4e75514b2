/*
 * A serializable singleton with no fields, usable as an argument-free route key.
 */
package com.privinia.ivest_control.ui.main

import kotlinx.serialization.Serializable

@Serializable
object AnalyticsRoute
