package hydraulic.utils.grabbag

import java.security.MessageDigest

/**
 * Lowercase hex of the SHA-256 of the string's UTF-8 bytes.
 */
fun fingerprint(string: String): String =
   MessageDigest.getInstance("SHA-256").digest(string.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
