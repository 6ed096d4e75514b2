/*
 * Serializable wrapper carrying a single email string field.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmailRequest(val email: String)
