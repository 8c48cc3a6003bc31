package model

/**
 * Either error holds the failure text or data holds the file's bytes, never both.
 */
class FileReadResult(
    val error: String?,
    val data: ByteArray?,
    val exitCode: Int,
)
