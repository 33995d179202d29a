/*
 * Turns a string into Base64 ciphertext under a key derived from a pincode with PBEWithMD5AndDES,
 * and turns that ciphertext back into the string. Each call builds a fresh cipher from the
 * pincode, the fixed salt and 20 iterations, so decrypt recovers text only when given the pincode
 * used to encrypt it.
 */
package com.elvotia.core.login.multiuser

import android.util.Base64

import java.nio.charset.Charset

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PBEParameterSpec

/**
 * Encrypts and decrypts properties with a pincode.
 */
object MultiUserHelper {
    // salt for the cryptography process (8 bytes)
    private val salt = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    fun encrypt(property: String, pincode: String): String {

        val pbeCipher = createCipher(pincode, Cipher.ENCRYPT_MODE)
        return try {
            // UTF-8 bytes are encrypted and then encoded as Base64 DEFAULT, which can insert line
            // breaks; a failure in this step returns an empty string instead of throwing.
            Base64.encodeToString(pbeCipher.doFinal(property.toByteArray(Charset.forName("UTF-8"))), Base64.DEFAULT)
        } catch (e: Exception) {
            ""
        }
    }

    fun decrypt(property: String, pincode: String): String {

        val pbeCipher = createCipher(pincode, Cipher.DECRYPT_MODE)
        return try {
            // Reverses encrypt by Base64-decoding, decrypting and reading the bytes as UTF-8. A
            // failure also returns an empty string, so callers cannot tell it apart from an
            // encrypted empty property.
            String(pbeCipher.doFinal(Base64.decode(property, Base64.DEFAULT)), Charset.forName("UTF-8"))
        } catch (e: Exception) {
            ""
        }
    }

    private fun createCipher(pincode: String, mode: Int): Cipher {
        val keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
        val key = keyFactory.generateSecret(PBEKeySpec(pincode.toCharArray()))
        val pbeCipher = Cipher.getInstance("PBEWithMD5AndDES")
        pbeCipher.init(mode, key, PBEParameterSpec(salt, 20))
        return pbeCipher
    }
}
