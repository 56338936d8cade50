/*
 * A command-line example: picocli fills the cache options through the mixin and takes a directory
 * plus one or more keys. call opens the cache and gets each key in order, printing whether it was
 * built or a hit, with its hashed key, size and directory, and ends with the total size.
 */
package hydraulic.diskcache.example

import hydraulic.diskcache.LocalDiskCache
import hydraulic.diskcache.SizeInBytes

import java.nio.file.Path
import java.util.concurrent.Callable

import kotlin.io.path.writeText
import kotlin.system.exitProcess

import picocli.CommandLine

/**
 * Opens a cache as its callers do, with the library's own options, and gets each key from it.
 */
@CommandLine.Command(
   name = "disk-cache-example",
   mixinStandardHelpOptions = true,
   description = ["Gets each key from a disk cache, building the entries that it doesn't hold yet."]
)
class DiskCacheExample : Callable<Int> {
   @CommandLine.Mixin
   lateinit var configuration: LocalDiskCache.Configuration

   @CommandLine.Parameters(index = "0", paramLabel = "DIRECTORY", description = ["The cache directory."])
   lateinit var directory: Path

   @CommandLine.Parameters(index = "1..*", arity = "1..*", paramLabel = "KEY", description = ["The keys to get."])
   lateinit var keys: List<String>

   override fun call(): Int {
      LocalDiskCache(directory, configuration).open().use { cache ->
         for (key in keys) {
            // Set only when the block runs, so it tells a fresh build from a hit.
            var built = false
            cache.get(key) { built = true; it.resolve("key.txt").writeText(key) }.use { entry ->
               println("$key: ${if (built) "built" else "hit"} ${entry.hashedKey} ${SizeInBytes(entry.sizeInBytes)} ${entry.directory}")
            }
         }
         println("Total size: ${SizeInBytes(cache.getCurrentTotalSize())}")
      }
      return 0
   }
}

fun main(args: Array<String>) {
   // execute parses args, runs call and returns its result, or picocli's error code, as the exit
   // status.
   exitProcess(CommandLine(DiskCacheExample()).execute(*args))
}
