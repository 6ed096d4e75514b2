/*
 * Keeps one refresh token per account in a private SharedPreferences file, each value sealed by
 * AesGcmBox under an AES-256 key held in the Android keystore. Entry names are SHA-256 hashes of
 * the account. On load, an entry that fails to open is deleted. Seal and open calls run under one
 * lock shared by every instance.
 */
package com.privinia.ivest_control.data.session

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import androidx.core.content.edit

import java.security.KeyStore

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** Per-account sealed entries in a dedicated prefs file; only the opaque box ever touches disk. */
class KeystoreRefreshTokenStore(context: Context) : RefreshTokenStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private val box = AesGcmBox(::secretKey)

    override fun load(account: String): String? {
        val entry = AesGcmBox.entryName(account)
        val sealed = prefs.getString(entry, null) ?: return null
        val opened =
            try {
                // Any keystore or cipher exception reads as absent, but unlike a null result it
                // leaves the entry in place.
                synchronized(LOCK) { box.open(account, sealed) }
            } catch (e: Exception) {
                return null
            }
        if (opened == null) {
            // Null means bad base64, wrong version or a failed tag check, so this entry can never
            // open and is removed.
            prefs.edit(commit = true) { remove(entry) }
            return null
        }
        return opened
    }

    override fun save(account: String, refreshToken: String): Boolean =
        runCatching {
            val sealed = synchronized(LOCK) { box.seal(account, refreshToken) }
            // commit() writes synchronously and returns the success flag that save reports; any
            // thrown exception also yields false.
            prefs.edit().putString(AesGcmBox.entryName(account), sealed).commit()
        }.getOrDefault(false)

    override fun delete(account: String) {
        prefs.edit(commit = true) { remove(AesGcmBox.entryName(account)) }
    }

    private fun secretKey(): SecretKey {
        // The keystore must be loaded before use; a key is generated only when the alias has none.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // Randomized encryption makes the cipher pick its own IV, which seal reads back from the
        // cipher.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val FILE = "invest_session"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "invest_refresh_token_v1"
        val LOCK = Any() // shared by all store instances
    }
}
