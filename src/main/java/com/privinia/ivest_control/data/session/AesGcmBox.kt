package com.privinia.ivest_control.data.session

import java.security.MessageDigest
import java.util.Base64

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Authenticated seal/open primitive with the wire layout
 *   base64( version(1) | iv(12) | aes-256-gcm(ciphertext || tag) )
 * with AAD = "invest-refresh-v1|<account>" binding every box to its account.
 *
 * The key is injected as a lazy provider and is only requested when sealing or opening.
 */
class AesGcmBox(private val key: () -> SecretKey) {

    fun seal(account: String, plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher picks a fresh random one for every seal; it is read back
        // from cipher.iv below and stored in the box.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(aad(account))
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val iv = cipher.iv
        require(iv.size == IV_BYTES) { "unexpected IV size" }
        return Base64.getEncoder().encodeToString(byteArrayOf(VERSION) + iv + ct)
    }

    /** Returns null for malformed or tampered input (wrong key, swapped account, altered bytes). */
    fun open(account: String, box: String): String? {
        val raw =
            try {
                Base64.getDecoder().decode(box)
            } catch (malformed: IllegalArgumentException) {
                return null
            }
        // The shortest accepted box is 30 bytes: 1 version byte, 12 IV bytes and a 16-byte tag
        // make 29, plus ciphertext.
        if (raw.size <= 1 + IV_BYTES + TAG_BITS / 8 || raw[0] != VERSION) return null
        val iv = raw.copyOfRange(1, 1 + IV_BYTES)
        // The tag stays appended to the ciphertext, the layout GCM decryption expects.
        val ct = raw.copyOfRange(1 + IV_BYTES, raw.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(aad(account))
        // Only a failed tag check maps to null; key or provider errors still propagate to the
        // caller.
        return try {
            String(cipher.doFinal(ct), Charsets.UTF_8)
        } catch (tampered: AEADBadTagException) {
            null
        }
    }

    /**
     * Opening a box under any other account gives different AAD, so the tag check fails.
     */
    private fun aad(account: String): ByteArray = "invest-refresh-v1|$account".toByteArray(Charsets.UTF_8)

    companion object {
        private const val VERSION: Byte = 0x01
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128

        /** Filesystem/prefs-safe entry key: no account (email) ever appears on disk as raw text. */
        fun entryName(account: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(account.toByteArray(Charsets.UTF_8))
            // The name is always 66 characters: "r_" plus 64 hex digits.
            return "r_" + digest.joinToString("") { "%02x".format(it) }
        }
    }
}
