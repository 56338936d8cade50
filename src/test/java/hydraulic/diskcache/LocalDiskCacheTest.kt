/*
 * Tests LocalDiskCache in a fresh temporary directory: each test opens a cache through a small
 * configuration helper, fills entries with blocks that write known byte counts or text, and checks
 * builds, hits, one build shared between threads, edits, sizes and their saved total, the
 * directory lock, least-recently-used eviction and the command-line options. Entries are closed
 * after use, because the eviction test relies on held entries being kept.
 */
package hydraulic.diskcache

import hydraulic.utils.grabbag.TestClock

import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer

import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import picocli.CommandLine

class LocalDiskCacheTest {
   @TempDir
   lateinit var dir: Path

   /**
    * Defaults keep eviction out of the way: maxSize 1L shl 40 is 1099511627776 bytes and no free
    * space is required, so only tests that pass smaller limits see entries trashed.
    */
   private fun configuration(maxSize: Long = 1L shl 40, minFreeDiskSpace: Long = 0, skipCacheLock: Boolean = false) =
      LocalDiskCache.Configuration().also {
         it.maxSize = maxSize
         it.minFreeDiskSpace = minFreeDiskSpace
         it.skipCacheLock = skipCacheLock
      }

   /**
    * A 300 ms wait keeps the lock test fast: a second open of a locked directory fails with
    * TimeoutException after that long.
    */
   private fun open(configuration: LocalDiskCache.Configuration = configuration()) =
      LocalDiskCache(dir, configuration).open(Duration.ofMillis(300))

   /**
    * Writes count zero bytes, so an entry's size is exactly count, which lets size tests add plain
    * numbers.
    */
   private fun bytes(count: Int, name: String = "data") = Consumer<Path> { it.resolve(name).writeBytes(ByteArray(count)) }

   private fun text(value: String, name: String = "data") = Consumer<Path> { it.resolve(name).writeText(value) }

   /**
    * Reads one file of the entry and closes the entry through use, even if reading fails.
    */
   private fun DiskCache.OpenedEntry.read(name: String = "data") = use { directory.resolve(name).readText() }

   @Test
   fun `get builds once, then hits, and rebuilds on rerun`() {
      open().use { cache ->
         var runs = 0
         // Counts runs and writes v1, v2 and so on, so the content shows which run built the
         // entry.
         val block = Consumer<Path> { runs++; text("v$runs").accept(it) }
         assertEquals("v1", cache.get("k", block = block).read())
         assertEquals("v1", cache.get("k", block = block).read())
         assertEquals(1, runs)
         assertEquals("v2", cache.get("k", rerun = true, block = block).read())
      }
   }

   @Test
   fun `threads asking for one key share one build, and its failure`() {
      open().use { cache ->
         fun twoCallers(key: String, block: Consumer<Path>): Pair<Int, List<Result<String>>> {
            val runs = AtomicInteger()
            val started = CountDownLatch(1)
            val release = CountDownLatch(1)
            val results = arrayOfNulls<Result<String>>(2)
            fun caller(i: Int) = thread {
               results[i] = runCatching {
                  cache.get(key) { runs.incrementAndGet(); started.countDown(); release.await(); block.accept(it) }.read()
               }
            }
            val first = caller(0)
            started.await()
            val second = caller(1)
            // Waits until the second caller is parked inside the cache before releasing the build;
            // released earlier, it could arrive after the build ended and run its own block, so
            // the run count would not test sharing.
            while (second.state != Thread.State.WAITING) Thread.sleep(10)
            release.countDown()
            first.join()
            second.join()
            return runs.get() to results.map { it!! }
         }

         val (runs, results) = twoCallers("built", text("built"))
         assertEquals(1, runs)
         assertEquals(listOf("built", "built"), results.map { it.getOrThrow() })

         val boom = IllegalStateException("boom")
         // The partial file written before throwing must not survive: the rebuild below expects
         // only data in the directory.
         val (failedRuns, failures) = twoCallers("failed") { it.resolve("partial").writeText("x"); throw boom }
         assertEquals(1, failedRuns)
         // assertSame checks that both callers get the very exception the block threw, not a
         // wrapper.
         failures.forEach { assertSame(boom, it.exceptionOrNull()) }
         assertFalse(cache.has("failed"))
         val rebuilt = cache.get("failed", block = text("ok")).use { e -> e.directory.listDirectoryEntries().map { it.fileName.toString() } }
         assertEquals(listOf("data"), rebuilt)
      }
   }

   @Test
   fun `lookup never builds`() {
      open().use { cache ->
         assertNull(cache.lookup("k"))
         cache.get("k", block = text("v")).close()
         assertEquals("v", cache.lookup("k")!!.read())
      }
   }

   @Test
   fun `edit changes the previous content in place, or starts empty on reset`() {
      open().use { cache ->
         cache.get("k", block = text("a")).close()
         cache.edit("k") { assertEquals("a", it.resolve("data").readText()); text("b", "more").accept(it) }.close()
         assertEquals("a", cache.lookup("k")!!.read())
         assertEquals("b", cache.lookup("k")!!.read("more"))
         cache.edit("k", reset = true) { assertEquals(emptyList(), it.listDirectoryEntries()); text("c").accept(it) }.close()
         assertFalse(cache.lookup("k")!!.use { it.directory.resolve("more").exists() })
      }
   }

   @Test
   fun `edit updates the entry's size and the total`() {
      open().use { cache ->
         cache.get("k", block = bytes(1000)).close()
         // 1000 bytes from the first build plus 5000 in more give 6000.
         cache.edit("k", block = bytes(5000, "more")).use { assertEquals(6000, it.sizeInBytes) }
         assertEquals(6000, cache.size("k"))
         assertEquals(6000, cache.getCurrentTotalSize())
      }
   }

   @Test
   fun `has and size answer for present and absent keys`() {
      open().use { cache ->
         assertFalse(cache.has("k"))
         assertNull(cache.size("k"))
         cache.get("k", block = bytes(1234)).close()
         assertTrue(cache.has("k"))
         assertEquals(1234, cache.size("k"))
      }
   }

   @Test
   fun `clean empties the cache`() {
      open().use { cache ->
         cache.get("a", block = bytes(100)).close()
         cache.get("b", block = bytes(200)).close()
         cache.clean()
         assertFalse(cache.has("a"))
         assertNull(cache.lookup("b"))
         assertEquals(0, cache.getCurrentTotalSize())
      }
   }

   @Test
   fun `close keeps the total size for the next open, and a lost total is recomputed`() {
      open().use { cache ->
         cache.get("a", block = bytes(100)).close()
         cache.get("b", block = bytes(200)).close()
      }
      open().use { assertEquals(300, it.getCurrentTotalSize()) }
      // Deleting the saved total forces the next open to recompute it from the entries, still 300.
      dir.resolve("total-size").deleteExisting()
      open().use { assertEquals(300, it.getCurrentTotalSize()) }
   }

   @Test
   fun `an entry closed after its cache only drops its reference`() {
      val cache = open()
      cache.get("k", block = bytes(10)).close()
      val entry = cache.lookup("k")!!
      cache.close()
      // Passes as long as closing the entry after its cache does not throw.
      entry.close()
   }

   @Test
   fun `an open cache directory is locked against a second open`() {
      val first = open()
      val second = LocalDiskCache(dir, configuration())
      assertFailsWith<TimeoutException> { second.open(Duration.ofMillis(300)) }
      // skipCacheLock lets this open succeed while first still holds the lock.
      open(configuration(skipCacheLock = true)).close()
      first.close()
      second.open(Duration.ofMillis(300)).close()
   }

   @Test
   fun `least recently used entries that nobody holds are trashed, and open fails when they can't make room`() {
      open(configuration(maxSize = 2500)).use { cache ->
         val clock = TestClock(Instant.parse("2030-01-01T00:00:00Z"))
         cache.clock = clock
         val held = cache.get("a", block = bytes(1000))
         // Each step moves the clock 60 seconds, so a, b and c get distinct, increasing use times.
         clock.instant = clock.instant.plusSeconds(60)
         cache.get("b", block = bytes(1000)).close()
         clock.instant = clock.instant.plusSeconds(60)
         cache.get("c", block = bytes(1000)).close()
         // Adding c makes 3000 bytes, over the 2500 limit; a is still held, so b, the oldest
         // unheld entry, is trashed, leaving 2000.
         assertEquals(listOf(true, false, true), listOf("a", "b", "c").map { cache.has(it) })
         assertEquals(2000, cache.getCurrentTotalSize())
         held.close()
      }
      // No disk has Long.MAX_VALUE bytes free, so no eviction can make room and open must throw.
      assertFailsWith<DiskCache.CacheNoLongerFitsException> { open(configuration(minFreeDiskSpace = Long.MAX_VALUE)) }
   }

   @Test
   fun `a working directory left by an earlier run is moved out at open`() {
      dir.resolve("working/stale/content").createDirectories().resolve("data").writeText("x")
      open().use { assertEquals(emptyList(), dir.resolve("working").listDirectoryEntries()) }
      // After the cache closes, no trash directory is left behind either.
      assertFalse(dir.resolve("trash").exists())
   }

   @Test
   fun `configuration takes gigabytes from the command line, with defaults`() {
      val configuration = LocalDiskCache.Configuration()
      CommandLine(configuration).parseArgs("--cache-limit", "1.5")
      // 1.5 × 1024³ = 1610612736; the untouched free-space default is 5368709120, five times
      // 1024³.
      assertEquals(1610612736L, configuration.maxSize)
      assertEquals(5368709120L, configuration.minFreeDiskSpace)
      val defaults = LocalDiskCache.Configuration()
      CommandLine(defaults).parseArgs()
      // With no arguments maxSize defaults to 10737418240, ten times 1024³.
      assertEquals(10737418240L, defaults.maxSize)
   }
}
