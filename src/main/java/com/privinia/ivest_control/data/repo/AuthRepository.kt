/*
 * Declares suspending authentication calls plus a mutable server address, which useServer replaces
 * and serverUrl reads back.
 */
package com.privinia.ivest_control.data.repo

import com.privinia.ivest_control.data.dto.UserDto

interface AuthRepository {
    suspend fun register(email: String, password: String, name: String?): String
    suspend fun login(email: String, password: String): UserDto
    /**
     * The return type is nullable, so callers must handle a missing user.
     */
    suspend fun restore(email: String): UserDto?
    suspend fun forgotPassword(email: String): String
    suspend fun resendVerification(email: String): String
    /**
     * The rules text may be null.
     */
    suspend fun passwordRules(): String?

    /** Текущий адрес сервера. */
    val serverUrl: String

    /** (Пере)задать сервер. */
    fun useServer(url: String)
}
