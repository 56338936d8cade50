/*
 * Turns one deletion candidate (path, size, key) into a bullet line for the deletion summary.
 */
package hydraulic.diskcache

import java.nio.file.Path
import java.util.Date

internal class TrashEntryLine(private val cache: LocalDiskCache) : (Triple<Path, Long, String>) -> String {
   override fun invoke(
      entry: Triple<Path, Long, String>
   ): String {
      val (path, size, key) = entry
      // The last access time is fetched from the cache when the line is formatted, not when the
      // entry was picked.
      return "\u2022 ${path.fileName} $key [${SizeInBytes(size)}] last access @ ${Date(
         cache.getLastAccessTime(path).toEpochMilli()
      )}"
   }
}
