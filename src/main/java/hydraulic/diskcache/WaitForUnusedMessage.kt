/*
 * Formats the wait message on invoke; a null reader count prints as "null".
 */
package hydraulic.diskcache

internal class WaitForUnusedMessage(private val readerCount: Int?, private val key: String) : () -> String {
   override fun invoke() = "Waiting for $readerCount readers to close cache entry: $key"
}
