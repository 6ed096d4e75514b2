/*
 * Serializable registration payload, whose toString hides every field so logging it never prints
 * the password.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
class RegisterRequest(
    val email: String,
    val password: String,
    val name: String? = null,
) {
    override fun toString(): String = "RegisterRequest(***)"
}
