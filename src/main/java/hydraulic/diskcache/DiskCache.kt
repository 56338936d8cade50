package hydraulic.diskcache

import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeoutException
import java.util.function.Consumer

/**
 * Shared by the local cache's entry operations; entries handed out stay referenced until their
 * OpenedEntry is closed.
 */
interface DiskCache : AutoCloseable {
   /**
    * Thrown when the cache is over its size limit or the disk is below its free-space floor.
    */
   @Throws(TimeoutException::class, CacheNoLongerFitsException::class)
   fun open(
      timeout: Duration = Duration.ofSeconds(5)
   ): LocalDiskCache

   override fun close()

   fun clean()

   /**
    * Returns null when nothing is stored under the key, without building anything.
    */
   fun lookup(
      key: String
   ): OpenedEntry?

   /**
    * Calculates the contents for [key] by calling `block` with the entry's directory.
    */
   fun edit(
      key: String,
      reset: Boolean = false,
      block: Consumer<Path>
   ): OpenedEntry

   /**
    * "Get or Build"; Returns an opened cache entry, which includes the path to the desired content.
    * If the value is not yet stored under [key] in the cache, it is created according to the `block` invocation.
    * This function blocks until the value is available.
    *
    * If [rerun] is specified, then the cached value is ignored and the `block` is called.
    */
   fun get(
      key: String,
      rerun: Boolean = false,
      block: Consumer<Path>
   ): OpenedEntry

   /**
    * Both queries are answered without running any block; size is null when the key is absent.
    */
   fun has(key: String): Boolean
   fun size(key: String): Long?

   /**
    * Represents a reference to the contents of the cache entry, held until [close] is called.
    */
   interface OpenedEntry : AutoCloseable {
      val directory: Path
      val hashedKey: String
      val sizeInBytes: Long
   }

   /**
    * Only the message uses the four sizes; they are not kept as fields.
    */
   class CacheNoLongerFitsException(
      minRequired: Long,
      maxAllowed: Long,
      currentTotalSize: Long,
      usableSpace: Long
   ) : Exception("The disk cache is exceeding its size limits: configured to require at least ${SizeInBytes(minRequired)} free on disk (have ${SizeInBytes(usableSpace)}) and the cache is not allowed to get larger than ${SizeInBytes(maxAllowed)} (is currently ${SizeInBytes(currentTotalSize)}).")
}
