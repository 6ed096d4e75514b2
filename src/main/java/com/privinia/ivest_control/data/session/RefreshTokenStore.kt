package com.privinia.ivest_control.data.session

import java.util.Locale

/** Durable storage of refresh tokens, keyed by an account identifier. */
interface RefreshTokenStore {
    /** Returns the stored refresh token for [account], or null when absent or unreadable. */
    fun load(account: String): String?

    /** Persists [refreshToken] durably; returns false on any failure. */
    fun save(account: String, refreshToken: String): Boolean

    /** Removes any stored token for [account]. */
    fun delete(account: String)

    /**
     * Example: "X//" and " AbC " give "X|abc". Locale.ROOT keeps the lowercasing the same under
     * every device locale.
     */
    companion object {
        /** Account key: base URL without trailing slashes, "|", then the trimmed lowercased email. */
        fun account(baseUrl: String, email: String): String =
            baseUrl.trimEnd('/') + "|" + email.trim().lowercase(Locale.ROOT)
    }
}
