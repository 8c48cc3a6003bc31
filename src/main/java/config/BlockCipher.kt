package config

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES in ECB mode without padding: the input must already be a multiple of 16 bytes.
 */
object BlockCipher {
    fun process(data: ByteArray, key: ByteArray, decrypt: Boolean): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(if (decrypt) Cipher.DECRYPT_MODE else Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        return cipher.doFinal(data)
    }
}
