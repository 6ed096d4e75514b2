/*
 * Serializable login payload carrying the email, password and device fields.
 */
package com.privinia.ivest_control.data.dto

import kotlinx.serialization.Serializable

@Serializable
class LoginRequest(
    val email: String,
    val password: String,
    val device: String
) {
    /**
     * Shows only device, keeping email and password out of the string form.
     */
    override fun toString() = "LoginRequest(device=$device)"
}
