package config

import java.nio.charset.Charset

/**
 * Text decoded from a config file, with the charset that encodes it back byte for byte.
 */
data class DecodedText(
    val text: String,
    val charset: Charset,
)
