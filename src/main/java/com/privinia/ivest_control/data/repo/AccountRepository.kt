/*
 * Declares one suspending operation that deletes the account, given a password.
 */
package com.privinia.ivest_control.data.repo

/** Удаление аккаунта. */
interface AccountRepository {
    suspend fun deleteAccount(password: String)
}
