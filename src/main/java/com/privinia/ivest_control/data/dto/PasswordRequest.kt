/*
 * Serializable request body carrying one password field.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
class PasswordRequest(val password: String) {
    /**
     * Returns a fixed string so printing the object never shows the password.
     */
    override fun toString(): String = "PasswordRequest(***)"
}
