/*
 * Keeps a size-bounded cache of directories on local disk, each built once per key by a
 * caller-supplied block and handed out as an open entry that must be closed. Every public
 * operation takes one in-process lock, and open also takes a lock on the directory unless
 * skipCacheLock is set. A build runs with the in-process lock released, while other threads asking
 * for the same key wait on a future. Builds happen in a working directory and are moved into a
 * two-level prefix tree under entries only when they succeed. A total size is kept in a file and
 * adjusted on every build and deletion; when it exceeds the maximum or free disk space falls below
 * the minimum, the unheld entries with the oldest access times are moved to a trash directory and
 * deleted. open must succeed once before the other operations, and close ends use.
 */
package hydraulic.diskcache

import hydraulic.diskcache.impl.GigabytesToBytes
import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.DirectoryLock
import hydraulic.utils.concurrency.ForkJoinCompatibleLock
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.grabbag.TestClock
import hydraulic.utils.grabbag.fingerprint
import hydraulic.utils.os.CurrentOperatingSystem

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.channels.ClosedByInterruptException
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.FileTime
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.LinkedList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Consumer
import java.util.stream.Collectors
import java.util.stream.Stream

import kotlin.concurrent.withLock
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.fileAttributesView
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.setAttribute
import kotlin.io.path.writeText
import kotlin.math.abs
import kotlin.random.Random

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.Level
import org.tinylog.kotlin.Logger

import picocli.CommandLine

/**
 * The directory is made absolute, so the prefix checks in trashDirs and the relativeTo calls in
 * the warnings compare paths of the same kind.
 */
@Suppress("MemberVisibilityCanBePrivate")
class LocalDiskCache @JvmOverloads constructor(
    directory: Path, configuration: Configuration = Configuration()
) : DiskCache {
    /**
     * A private copy of the three settings, so changing the caller's Configuration after
     * construction has no effect on this cache.
     */
    internal val configuration =
        Configuration().also {
            it.maxSize = configuration.maxSize
            it.minFreeDiskSpace = configuration.minFreeDiskSpace
            it.skipCacheLock = configuration.skipCacheLock
        }
    val directory: Path = directory.toAbsolutePath()
    /**
     * Set in open; close and the failure path of open unlock it only when skipCacheLock is false.
     */
    private lateinit var dirLock: DirectoryLock
    /**
     * True between a successful open and close; entry close only evicts while it is true.
     */
    var opened: Boolean = false
        private set
    /**
     * Once true, a second open fails its check and a second close returns at once.
     */
    var closed: Boolean = false
        private set
    @get:VisibleForTesting
    internal var clock: Clock = Clock.systemDefaultZone()

    /**
     * Paths and file names of the on-disk layout: entries holds finished entries under two prefix
     * directories, working holds builds in progress and trash holds directories waiting to be
     * deleted.
     */
    internal inner class Layout {
        // Number of two-character prefix directories between entries and an entry directory;
        // getAllEntryPaths walks one level more than this.
        val levels = 2
        val entries = directory.resolve("entries")
        val working = directory.resolve("working")
        val trash = directory.resolve("trash")
        val contentName = "content"
        val keyFile = "key.md"
        // Holds one long; used in the cache root for the total and in each entry directory for
        // that entry's own size.
        val totalSizeFileName = "total-size"

        // For hashed key abcdef this gives entries/ab/cd/abcdef.
        fun dirForHashedKey(hashedKey: String): Path {
            return entries.resolve(prependSubdirsPrefix(hashedKey))
        }
    }

    @VisibleForTesting
    internal val layout = Layout()

    /**
     * Guards all mutable state below; methods that check isHeldByCurrentThread expect their
     * callers to hold it already.
     */
    private val lock = ForkJoinCompatibleLock()
    /**
     * Running total of entry sizes in bytes, -1 until open loads it; adjustTotalCacheSize writes
     * each change to the size file in the cache root.
     */
    private var currentTotalSize = -1L
    /**
     * Only used by close to log how much the cache grew.
     */
    private var cacheSizeAtOpenTime = -1L

    /**
     * When true, trashed directories stay in trash so tests can inspect them.
     */
    internal var disableClearTrashForTesting = false

    /**
     * Returns every entry directory by listing three levels below entries; a non-directory met
     * before the last level contributes nothing, so a stray file directly under entries does not
     * break the walk.
     */
    private fun getAllEntryPaths(): Set<Path> {
        var stream = listOf(layout.entries).safeParallelStream()
        // Walk down from the entries directory through the prefix directories to the entry directories.
        repeat(layout.levels + 1) {
            stream = stream.flatMap {
                if (Files.isDirectory(it)) Files.list(it) else Stream.empty<Path>()
            }
        }
        return stream.collect(Collectors.toSet())
    }

    /**
     * Entry directories are named by their hashed key, so the last path element is the key.
     */
    private fun getAllEntryHashedKeys(): Set<String> = getAllEntryPaths().map { it.fileName.toString() }.toSet()

    /**
     * Oldest access time first, which is the order trashToFreeUpDiskSpace evicts in.
     */
    private fun getAllEntriesPathsSortedByAccessTime(): List<Path> {
        return getAllEntryPaths().map { it to getLastAccessTime(it) }.sortedBy { (_, accessTime) -> accessTime }
            .map { (path, _) -> path }
    }

    internal fun getLastAccessTime(path: Path): Instant {
        return path.fileAttributesView<BasicFileAttributeView>().readAttributes().lastAccessTime()
            .toInstant()
    }

    private inline fun <T> locked(body: () -> T): T {
        return lock.withLock(body)
    }

    /**
     * Releases the lock the caller must hold, so long work such as the user's build block or
     * waiting for another thread's build does not block other cache calls; the lock is taken back
     * even if body throws, so the caller's withLock can still unlock it. Any state read before the
     * call may have changed by the time it returns.
     */
    private inline fun <T> unlocked(body: () -> T): T {
        check(lock.isHeldByCurrentThread)
        try {
            lock.unlock()
            return body()
        } finally {
            lock.lock()
        }
    }

    /**
     * Requires the cache to be open, since checkOpen fails otherwise.
     */
    fun getCurrentTotalSize(): Long {
        locked {
            checkOpen()
            return currentTotalSize
        }
    }

    /**
     * Disk space is checked first, so when both limits are broken the result is
     * INSUFFICIENT_DISK_SPACE, which makes trashToFreeUpDiskSpace keep going until both limits are
     * met rather than stop after one pass. Needs the lock and an open cache.
     */
    private fun checkIsOversize(): SizeStatus {
        val fileStore = Files.getFileStore(directory)
        val freeSpace = fileStore.usableSpace
        if (freeSpace < configuration.minFreeDiskSpace) {
            Logger.debug {
                "Usable disk space (${SizeInBytes(freeSpace)}) is below the configured minimum (${SizeInBytes(configuration.minFreeDiskSpace)}), cleaning the cache…"
            }
            return SizeStatus.INSUFFICIENT_DISK_SPACE
        }
        val currentTotalSize = getCurrentTotalSize()
        if (currentTotalSize > configuration.maxSize) {
            @Suppress("detekt.MaxLineLength")
            Logger.debug("Current cache size (" + SizeInBytes(currentTotalSize) + ") is larger than the configured maximum (" + SizeInBytes(
                configuration.maxSize
            ) + "), cleaning the cache…")
            return SizeStatus.CACHE_TOO_BIG
        }
        return SizeStatus.OK
    }

    /**
     * Order: create the directory, take the directory lock waiting up to timeout, write the tag,
     * load the total size, trash builds left in working, then clear trash and evict until under
     * both limits. Any exception after the directory lock is taken releases it before being
     * rethrown.
     */
    override fun open(timeout: Duration): LocalDiskCache {
        lock.withLock {
            check(!opened && !closed) { "A DiskCache may only be opened and closed once." }
            Logger.trace { "Opening cache in $directory" }
            val begin = System.currentTimeMillis()
            ensureCacheDirectoryExists()
            dirLock = DirectoryLock.get(directory, "LOCKED")
            if (!configuration.skipCacheLock) {
                // On timeout the holder's data from DirectoryLock, if any, becomes the exception
                // message and is logged with the holder's stack.
                if (!dirLock.tryLock(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                    val ownerData = dirLock.ownerData
                    val lockWait = ownerData?.toString() ?: "<no data>"
                    if (ownerData != null) {
                        Logger.error("Lock timeout: $ownerData at:\n${ownerData.otherThreadStack ?: "<unknown location>"}")
                    }
                    throw TimeoutException(lockWait)
                }
            }
            try {
                Files.createDirectories(layout.entries)
                createCacheTag(directory)
                // Runs before leftover working directories are handled, since loadCacheTotalSize
                // uses whether working exists to choose between zero and a full recount.
                cacheSizeAtOpenTime = loadCacheTotalSize().also { cacheSizeAtStart ->
                    Logger.trace { "Cache size at open time is ${SizeInBytes(cacheSizeAtStart)}" }
                }

                // Anything already in working is trashed as the leftover of an earlier run; those
                // builds never reached entries, so they are not part of the total.
                if (Files.exists(layout.working)) {
                    val orphanedWorkingDirs = layout.working.listDirectoryEntries()
                    if (orphanedWorkingDirs.isNotEmpty()) {
                        Logger.debug("Moving ${orphanedWorkingDirs.size} working directories to the trash, assumed to be a prior run that died.")
                        trashDirs(orphanedWorkingDirs)
                    }
                }

                // Must be set before clearTrash and checkIsOversize, because checkIsOversize reads
                // the total through getCurrentTotalSize, which fails in checkOpen while opened is
                // false.
                opened = true
                clearTrash()
                checkIsOversize().let {
                    if (it != SizeStatus.OK) {
                        // If the unheld entries together cannot cover the shortfall, opening fails
                        // and reports the limits together with the current size and free space.
                        if (!trashToFreeUpDiskSpace(it)) {
                            throw DiskCache.CacheNoLongerFitsException(
                                configuration.minFreeDiskSpace,
                                configuration.maxSize,
                                getCurrentTotalSize(),
                                Files.getFileStore(directory).usableSpace
                            )
                        }
                        clearTrash()
                    }
                }
                Logger.trace {
                    "Opened disk cache in $directory using ${SizeInBytes(getCurrentTotalSize())}, took ${System.currentTimeMillis() - begin} msec"
                }
            } catch (e: Exception) {
                if (!configuration.skipCacheLock) dirLock.unlock()
                throw e
            }
            return this
        }
    }

    private fun ensureCacheDirectoryExists() {
        if (Files.notExists(directory)) {
            Files.createDirectories(directory)
        }
    }

    /**
     * Prefers the stored total. Without a readable size file, a cache with no working directory is
     * taken as empty; otherwise every entry is measured, each through its own size file or du, and
     * the sum becomes the total.
     */
    private fun loadCacheTotalSize(): Long {
        check(lock.isHeldByCurrentThread)
        currentTotalSize = readSizeFile(directory) ?: let {
            if (Files.notExists(layout.working)) {
                0L
            } else {
                Logger.warn("Size file has been deleted (${directory}/${layout.totalSizeFileName}), rebuilding.")
                val message = "Re-calculating cache size"
                val start = System.nanoTime()
                try {
                    getAllEntryHashedKeys().sumOf { entrySize(layout.dirForHashedKey(it)) }
                } finally {
                    val elapsed = (System.nanoTime() - start) / 1_000_000
                    Logger.trace { "$message [finished, took $elapsed msec]" }
                }
            }
        }
        return currentTotalSize
    }

    /**
     * Returns false if not enough unused entries could be found to free the required space.
     */
    private fun trashToFreeUpDiskSpace(reason: SizeStatus): Boolean {
        // The shortfall is the larger of the bytes missing below minFreeDiskSpace and the bytes
        // above maxSize; with a 5 GB minimum, 3 GB free, an 8 GB cache and a 10 GB maximum it is
        // max(2, -2) = 2 GB, so the oldest unheld entries are gathered until they add up to at
        // least 2 GB.
        check(reason != SizeStatus.OK)
        check(lock.isHeldByCurrentThread)
        // 1. Sort existing entries by access time ascending i.e. trash the oldest entries first.
        // 2. Trash oldest entries until the cache size is below the free disk space limit & max size.
        // 3. Skip any entries that are still opened.

        val openEntryKeys = entryRefCounts.keys
        // openEntryKeys views the ref-count map, which holds the hashed key of every entry with an
        // OpenedEntry not yet closed; those entries are skipped.
        Logger.trace { "Entries still in use that will not be trashed: $openEntryKeys" }
        var attemptCount = 1
        // CACHE_TOO_BIG is settled in one pass, since the tracked total drops by exactly the sizes
        // trashed; for low disk space, usable space is measured again after each pass because it
        // depends on the whole disk, not only on this cache, and passes repeat until the shortfall
        // is gone.
        while (true) {
            val fileStore = Files.getFileStore(directory)
            val freeSpace = fileStore.usableSpace
            val remainingToClean =
                maxOf(configuration.minFreeDiskSpace - freeSpace, getCurrentTotalSize() - configuration.maxSize)
            if (remainingToClean <= 0) break
            var collectedSize = 0L
            Logger.trace { "Attempt $attemptCount to free ${SizeInBytes(remainingToClean)} ($reason)" }
            var foundEnough = false
            val toBeTrashed = LinkedList<Triple<Path, Long, String>>()
            for (oldEntry in getAllEntriesPathsSortedByAccessTime()) {
                val hashedKey = oldEntry.fileName.toString()
                if (openEntryKeys.contains(hashedKey)) {
                    continue
                }
                val entrySize = entrySize(oldEntry)

                // The first line of the key file is read only for the log; entries without a key
                // file are listed as legacy entries.
                val sourceKey = oldEntry.resolve(layout.keyFile).takeIf { it.exists() }?.readText()?.splitToLineSequence()?.first()
                    ?: "<legacy entry>"
                toBeTrashed.add(Triple(oldEntry, entrySize, sourceKey))
                collectedSize += entrySize
                if (collectedSize >= remainingToClean) {
                    foundEnough = true
                    break
                }
            }
            // Nothing is trashed in a pass whose candidates fall short, though for disk space
            // earlier passes may already have trashed entries before false is returned.
            if (!foundEnough) {
                Logger.warn {
                    "Running low on disk space: %s left on disk, required free space is %s.".format(
                        SizeInBytes(Files.getFileStore(directory).usableSpace), SizeInBytes(configuration.minFreeDiskSpace)
                    )
                }
                return false
            }
            Logger.debug {
                "Trashing ${toBeTrashed.size} entries (${SizeInBytes(collectedSize)}) from $directory because of $reason:\n" +
                    toBeTrashed.joinToString("\n") { (_, size, key) -> "  $key (${SizeInBytes(size)})" }
            }
            // trashDirs also clears the trash, so the space goes back to the disk before free
            // space is measured on the next pass.
            trashDirs(toBeTrashed.map { it.first })
            adjustTotalCacheSize(-collectedSize)
            if (reason == SizeStatus.CACHE_TOO_BIG) {
                break
            }
            check(reason == SizeStatus.INSUFFICIENT_DISK_SPACE)
            ++attemptCount
        }
        return true
    }

    /**
     * Both reading and writing go through getCurrentTotalSize, so this needs the lock and an open
     * cache; the new total is written to the size file at once, where the next open reads it.
     */
    private fun adjustTotalCacheSize(delta: Long) {
        currentTotalSize = getCurrentTotalSize() + delta
        writeSizeFile(directory, getCurrentTotalSize())
    }

    /**
     * Moves each directory into trash under a random numeric name with an atomic move, then
     * deletes the trash unless andClear is false, and returns the new paths. Each path must be an
     * absolute directory inside entries or working.
     */
    private fun trashDirs(paths: Collection<Path>, andClear: Boolean = true): List<Path> {
        val trashPaths = ArrayList<Path>(paths.size)
        for (path in paths) {
            require(path.isAbsolute)
            require(path.isDirectory())
            require(path.startsWith(layout.entries) || path.startsWith(layout.working))
            // Make everything writable so that Windows allows it to be moved and deleted.
            if (CurrentOperatingSystem.isRunningOnWindows()) {
                Shell.at(path).use { shell ->
                    shell.chmod(path, "+w", "+w")
                }
            }
            var lastError: java.io.IOException? = null
            // Up to ten attempts: a name already taken in trash just draws another name, and on
            // Windows a denied move waits a second and retries, logging the virus-scanner warning
            // on the first denial of a run; on other systems a denial is thrown at once.
            loop@ for (i in 0 until 10) {
                val trashed = Files.createDirectories(layout.trash) / abs(Random.nextLong()).toString()
                try {
                    Files.move(path, trashed, StandardCopyOption.ATOMIC_MOVE)
                    lastError = null
                    trashPaths.add(trashed)
                    break@loop
                } catch (e: NoSuchFileException) {
                    Logger.trace { "Missing file while moving to the trash: ${e.message}" }
                    continue@loop
                } catch (e: AccessDeniedException) {
                    if (!CurrentOperatingSystem.isRunningOnWindows()) {
                        throw e
                    }
                    if (lastError !is AccessDeniedException) {
                        emitVirusScannerWarning(path, trashed)
                    }
                    lastError = e
                    Thread.sleep(1000)
                } catch (e: FileAlreadyExistsException) {
                    lastError = e
                }
                Logger.warn("Retrying move of $path to $trashed (attempt $i of 10)")
            }
            // Only the error of the last attempt counts, so an earlier failure followed by a
            // success throws nothing.
            if (lastError != null) {
                if (CurrentOperatingSystem.isRunningOnWindows() && lastError is AccessDeniedException) {
                    emitVirusScannerWarning(path, layout.trash)
                }
                throw lastError
            }
        }
        if (andClear) clearTrash()
        return trashPaths
    }

    /**
     * Removes the trash directory as a whole with symlink following turned off, so the removal
     * does not go through links inside the trash.
     */
    private fun clearTrash() {
        if (disableClearTrashForTesting) return
        if (Files.notExists(layout.trash)) return
        Shell.at(directory).use { shell ->
            shell.setLoggingLevel(default = Level.OFF)
            shell.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
            shell.rm(layout.trash)
        }
    }

    /**
     * Writes the total and releases the directory lock; calls after the first return at once. Open
     * entries are not waited for.
     */
    override fun close() {
        locked {
            if (closed) return
            checkOpen()
            writeSizeFile(directory, getCurrentTotalSize())
            if (Logger.isDebugEnabled()) {
                val delta = getCurrentTotalSize() - cacheSizeAtOpenTime
                // Growth of up to 1024 bytes is not logged.
                if (delta > 1024) {
                    Logger.debug { "Cache grew by ${SizeInBytes(delta)} while open" }
                }
            }
            opened = false
            closed = true
            if (!configuration.skipCacheLock) {
                dirLock.unlock()
            }
            Logger.trace { "Disk cache closed" }
        }
    }

    /**
     * Deletes all entries, builds in progress and trash, and sets the total to zero; the amount
     * logged is the tracked total before deletion.
     */
    override fun clean() {
        locked {
            val freedSpace = getCurrentTotalSize() // inaccurate but it'll do
            checkOpen()
            Logger.info("Cleaning the cache, should free ${SizeInBytes(freedSpace)}")
            Shell.at(directory).use { shell ->
                shell.rm(layout.entries)
                shell.rm(layout.working)
                shell.rm(layout.trash)
            }
            this.currentTotalSize = 0
            writeSizeFile(directory, getCurrentTotalSize())
        }
    }

    /**
     * Called with the lock held; fails unless open has succeeded and close has not run since.
     */
    private fun checkOpen() {
        check(lock.isHeldByCurrentThread)
        check(opened) { "Disk cache not open." }
    }

    // Marks the directory as a cache following the CACHEDIR.TAG convention.
    private fun createCacheTag(directory: Path) {
        // An existing tag file is left as it is.
        val maybe = directory.resolve("CACHEDIR.TAG")
        if (!maybe.exists()) {
            Files.write(
                maybe,
                listOf("Signature: 8a477f597d28d172789f06886806bc55", "# See https://www.brynosaurus.com/cachedir/"),
                Charsets.UTF_8
            )
        }
    }

    /**
     * Returns null on a miss; on a hit the caller gets an entry that counts as in use until
     * closed.
     */
    override fun lookup(key: String): DiskCache.OpenedEntry? {
        locked {
            checkOpen()
            return DerivedKeyInfo(key).open(typeForLog = "lookup")
        }
    }

    /**
     * Result of checkIsOversize, telling trashToFreeUpDiskSpace which limit was broken.
     */
    internal enum class SizeStatus {
        OK,
        CACHE_TOO_BIG,
        INSUFFICIENT_DISK_SPACE
    }

    /**
     * Number of unclosed OpenedEntry objects per hashed key; keys that reach zero are removed, so
     * a key's presence means the entry is in use and is not evicted.
     */
    private val entryRefCounts = HashMap<String, Int>()
    /**
     * Signalled whenever a key's count drops to zero; waiters check their own key again after each
     * wake-up.
     */
    private val entryRefRemovedCondition = lock.newCondition()
    private fun incrementEntryRefCount(key: String) {
        check(lock.isHeldByCurrentThread)
        entryRefCounts[key] = (entryRefCounts[key] ?: 0) + 1
    }

    private fun decrementEntryRefCount(key: String) {
        check(lock.isHeldByCurrentThread)
        // An unref without a matching ref is rejected.
        val count = entryRefCounts[key] ?: throw IllegalArgumentException("Attempt to unref never reffed entry $key")
        val newCount = count - 1
        check(newCount >= 0)
        if (newCount == 0) {
            entryRefCounts.remove(key)
            entryRefRemovedCondition.signalAll()
        } else {
            entryRefCounts[key] = newCount
        }
    }

    /**
     * Blocks until no OpenedEntry for key remains; await releases the lock while waiting, so other
     * threads can close entries, and takes it back before the loop checks again.
     */
    private fun waitForEntryToBecomeUnused(key: String) {
        check(lock.isHeldByCurrentThread)
        entryRefCounts[key]?.let {
            Logger.debug { "Waiting for $it users of entry $key to close it" }
        }
        while (entryRefCounts.containsKey(key)) {
            entryRefRemovedCondition.await()
        }
    }

    /**
     * Returns the entry's stored size if its size file reads cleanly; otherwise measures the
     * content directory with du, counting hard-linked files, and writes the figure into the entry
     * so later calls skip du.
     */
    private fun entrySize(location: Path): Long {
        check(lock.isHeldByCurrentThread)
        require(location.isDirectory())

        readSizeFile(location)?.let { return it }

        // Measure the content with du and remember the result in the entry's size file.
        return Shell.at(directory).use { shell ->
            with(shell) {
                setLoggingLevel(default = Level.OFF)
                writeSizeFile(location,
                    du(location / layout.contentName, hardLinks = Shell.HardLinkDiskUsageMode.INCLUDED)
                )
            }
        }
    }

    /**
     * Builds on top of an existing entry: the prepare step waits until nobody holds the entry,
     * deletes it first if reset is set, and otherwise moves the whole entry directory into working
     * under its hashed key so the block sees the old content. Its old size is subtracted before
     * the build and the newly measured size added after it.
     */
    override fun edit(key: String, reset: Boolean, block: Consumer<Path>): DiskCache.OpenedEntry {
        locked {
            checkOpen()
            val derivedKeyInfo = DerivedKeyInfo(key)
            val mustBuild =
                synchronizedBuild(derivedKeyInfo, block, isEdit = true) {
                    waitForEntryToBecomeUnused(derivedKeyInfo.hashedKey)
                    if (derivedKeyInfo.entryDirectory.exists() && reset) {
                        deleteEntry(derivedKeyInfo.hashedKey, derivedKeyInfo.entryDirectory)
                    }
                    // The entry is held open only for this block, and its close afterwards drops
                    // the ref taken by open.
                    derivedKeyInfo.open(typeForLog = "edit")?.use { entry ->
                        adjustTotalCacheSize(-entry.sizeInBytes)
                        val startingDirectory = entry.directory.parent
                        val workingDir = (directory.resolve(layout.working)).createDirectories()
                            .resolve(entry.hashedKey)
                        Files.move(startingDirectory, workingDir)
                        // The stale size file must not survive, so the edited entry is measured anew.
                        Files.deleteIfExists(workingDir.resolve(layout.totalSizeFileName))
                    }
                }
            // Another thread may have been building the same key, in which case this thread only
            // waited and now opens the result.
            val opened =
                derivedKeyInfo.open() ?: error("${derivedKeyInfo.entryDirectory} doesn't exist after build?")
            // Only the thread that built writes the key file and adds the size; an edited entry
            // keeps the key file that moved with it, so the file is written only when missing.
            if (mustBuild) {
                val keyFile = derivedKeyInfo.entryDirectory.resolve(layout.keyFile)
                if (Files.notExists(keyFile)) {
                    keyFile.writeText(key + System.lineSeparator())
                }
                adjustTotalCacheSize(opened.sizeInBytes)
            }
            return opened
        }
    }

    /**
     * A hit returns at once unless rerun is set; otherwise the block runs, or this thread waits
     * for another thread already building the key. With rerun, an existing entry is replaced once
     * the new build succeeds and its users have closed it.
     */
    override fun get(key: String, rerun: Boolean, block: Consumer<Path>): DiskCache.OpenedEntry {
        locked {
            checkOpen()
            val derivedKeyInfo = DerivedKeyInfo(key)
            if (!rerun) {
                derivedKeyInfo.open(typeForLog = "hit")?.let { return it }
            }
            val wasBuilt = synchronizedBuild(derivedKeyInfo, block, isEdit = false)
            val opened =
                derivedKeyInfo.open() ?: error("${derivedKeyInfo.entryDirectory} doesn't exist after build?")
            // The key is stored in full, so eviction logs can show its first line.
            if (wasBuilt) {
                derivedKeyInfo.entryDirectory.resolve(layout.keyFile)
                    .writeText(key + System.lineSeparator())
                adjustTotalCacheSize(opened.sizeInBytes)
            }
            return opened
        }
    }

    /**
     * One future per hashed key while its build runs; the building thread removes it before
     * completing it.
     */
    private val currentlyBuildingKeys = HashMap<String, CompletableFuture<Unit>>()
    /**
     * Returns true when this thread ran the build and false when it only waited for another
     * thread's build. The first caller for a key puts a future into currentlyBuildingKeys and
     * builds; later callers release the lock and block on that future, and get the builder's
     * exception rethrown if the build failed.
     */
    private fun synchronizedBuild(
        info: DerivedKeyInfo,
        block: Consumer<Path>,
        isEdit: Boolean,
        prepare: () -> Unit = { },
    ): Boolean {
        check(lock.isHeldByCurrentThread)
        var mustBuild = false
        val key = info.hashedKey
        val cf = currentlyBuildingKeys.getOrPut(key) {
            mustBuild = true
            CompletableFuture<Unit>()
        }
        if (mustBuild) {
            if (!isEdit) Logger.debug { "Building cache entry for ${info.keyFirstLine}" }
            @Suppress("detekt.TooGenericExceptionCaught")
            val error = try {
                prepare()
                buildEntry(info.hashedKey, block, info.entryDirectory)
            } catch (e: Throwable) {
                e
            } finally {
                // Removed before the future is completed, so a woken waiter that looks the key up
                // finds either nothing or a newer build's future.
                check(currentlyBuildingKeys.remove(info.hashedKey) == cf)
            }
            if (error != null) {
                cf.completeExceptionally(error)
                throw error
            }
            cf.complete(Unit)
        } else {
            Logger.trace { "Waiting for another thread to build ${info.keyFirstLine}" }
            // The lock is dropped while blocking, because the builder needs it again to move its
            // result into place.
            var stage = cf
            while (true) {
                unlocked {
                    try {
                        stage.get()
                    } catch (e: ExecutionException) {
                        // The builder's own exception is rethrown, unwrapped from the
                        // ExecutionException.
                        throw e.cause!!
                    }
                }
                // Careful, the stage may have been satisfied even if another stage has been put in its place.
                stage = currentlyBuildingKeys[info.hashedKey] ?: break
            }
            Logger.trace { "Finished waiting for the build of ${info.keyFirstLine}" }
        }
        return mustBuild
    }

    /**
     * Measures the entry before trashing it, since its size file moves with it, then lowers the
     * total by that amount.
     */
    private fun deleteEntry(hashedKey: String, dir: Path) {
        Logger.trace { "Deleting cache entry $hashedKey" }
        val entrySize = entrySize(dir)
        trashDirs(listOf(dir))
        adjustTotalCacheSize(-entrySize)
        clearTrash()
    }

    /**
     * Runs the block on the content directory under working without the lock, then, holding the
     * lock again, moves the working directory to its final place, first deleting any existing
     * entry there once its users have closed it. A failure of the block is returned rather than
     * thrown.
     */
    private fun buildEntry(hashedKey: String, block: Consumer<Path>, cacheDirectory: Path): Throwable? {
        check(lock.isHeldByCurrentThread)
        val workingDir = layout.working / hashedKey
        val start = System.nanoTime()
        try {
            val contentDir = workingDir / layout.contentName
            // createDirectories leaves an existing content directory alone, which lets edit build
            // on top of the moved content.
            contentDir.createDirectories()
            unlocked { block.accept(contentDir) }
        } catch (e: Exception) {
            // A failed build has its working directory trashed, so a later build of the same key
            // starts empty instead of on top of partial content.
            if (workingDir.exists()) trashDirs(listOf(workingDir), true)
            if (e is InterruptedException || e is ClosedByInterruptException) {
                Logger.debug("Cache build for $hashedKey was interrupted.")
            } else {
                Logger.debug("Cache build operation for $hashedKey ended exceptionally: ${e.stackTraceToString().splitToLineSequence().first()}")
            }
            return e
        }
        // The two prefix directories may not exist yet for a new key.
        cacheDirectory.parent.createDirectories()
        if (cacheDirectory.exists()) {
            waitForEntryToBecomeUnused(hashedKey)
            deleteEntry(hashedKey, cacheDirectory)
        }
        workingDir.moveWithWindowsWarning(cacheDirectory)
        // Milliseconds divided by 1000.0, so 1234 ms is logged as 1.234 sec.
        val duration = Duration.ofNanos(System.nanoTime() - start).toMillis() / 1000.0
        Logger.trace { "Built cache entry $hashedKey in $duration sec into $cacheDirectory" }
        // Under a test clock the new entry gets the test time, so eviction order follows the
        // test's clock.
        if (clock is TestClock) {
            cacheDirectory.setAttribute("lastAccessTime", FileTime.from(clock.instant()))
        }
        return null
    }

    /**
     * Logs an error with the stack of every thread, then a warning naming the cache directory and
     * both paths relative to it.
     */
    private fun emitVirusScannerWarning(from: Path, to: Path) {
        Logger.error(buildString {
            append("Could not proceed, Windows is blocking correct operation in '$from'.")
            append('\n')
            // Extra diagnostics on one specific development machine.
            if (System.getenv("COMPUTERNAME") == "devbox.example") {
                append('\n')
                Shell.at(Path.of(".")).use {
                    it.runOptions.ignoreExitCodes = true
                    val handle =
                        "C:\\Users\\builder\\handle.exe -nobanner -accepteula ConveyorApplication"
                    append(it<String>(handle))
                    append('\n')
                }
            }
            append('\n')
            append("Thread stacks are:")
            append('\n')
            Thread.getAllStackTraces().forEach { (thread, stackTrace) ->
                append(
                    "Thread ${thread.id}: ${thread.name}\n\t${stackTrace.joinToString("\n\t") { it.toString() }}"
                )
                append('\n')
            }
        })
        Logger.warn {
            "Windows is denying a request to rename a directory in the cache. This may be due to a virus scanner like Windows Defender.\n" +
                "Try adding the following directory to your Windows Defender exclusions list:\n\n" +
                "$directory\n\n" +
                "You can find instructions here:\n\n" +
                "https://support.microsoft.com/en-us/windows/add-an-exclusion-to-windows-security-811816c0-4dfd-af4a-47e4-c301afe13b26\n\n" +
                "We were unable to move ${from.relativeTo(directory)} to ${to.relativeTo(directory)}\n"
        }
    }

    /**
     * Moves a finished build into place; on Windows a denied move is retried after a one-second
     * sleep, six attempts in all, before the warning is logged and the denial thrown. On other
     * systems the denial is thrown at once.
     */
    private fun Path.moveWithWindowsWarning(cacheDirectory: Path) {
        var retryCount = 0
        while (true) {
            try {
                Files.move(this, cacheDirectory)
                return
            } catch (e: AccessDeniedException) {
                if (!CurrentOperatingSystem.isRunningOnWindows()) {
                    throw e
                }
                if (retryCount == 5) {
                    emitVirusScannerWarning(this, cacheDirectory)
                    throw e
                }
                retryCount++
                Thread.sleep(1000)
            }
        }
    }

    /**
     * e.g. abcdef -> ab/cd/abcdef
     */
    private fun prependSubdirsPrefix(string: String): String {
        // Copies the string two characters per level, adding a separator after each pair, then
        // appends the whole string after the last level. A string shorter than twice the level
        // count ends before the whole string is appended, so abc gives ab/c.
        val result = StringBuilder()
        var depth = layout.levels
        var i = 0
        while (i < string.length) {
            result.append(string[i])
            i++
            if (i % 2 == 0) {
                result.append(this.directory.fileSystem.separator)
                if (--depth == 0) {
                    result.append(string)
                    break
                }
            }
        }
        return result.toString()
    }

    /**
     * Checks only that the entry directory exists; unlike lookup it neither refreshes the access
     * time nor holds the entry.
     */
    override fun has(key: String): Boolean {
        locked {
            checkOpen()
            val derivedKeyInfo = DerivedKeyInfo(key)
            return derivedKeyInfo.entryDirectory.exists()
        }
    }

    /**
     * Opens the entry and closes it at once, so the access time is refreshed and the close may
     * start eviction; returns null when there is no entry.
     */
    override fun size(key: String): Long? {
        locked {
            checkOpen()
            val derivedKeyInfo = DerivedKeyInfo(key)
            return derivedKeyInfo.open()?.use { it.sizeInBytes }
        }
    }

    /**
     * Any read failure, such as a file shorter than eight bytes, gives null so callers fall back
     * to measuring.
     */
    private fun readSizeFile(entry: Path): Long? {
        // The size is kept in a file holding a single long, so it doesn't have to be measured again.
        val maybeSizeFile = entry.resolve(layout.totalSizeFileName)
        if (maybeSizeFile.notExists()) return null
        return runCatching {
            DataInputStream(maybeSizeFile.inputStream()).use {
                it.readLong()
            }
        }.getOrNull()
    }

    /**
     * Overwrites the size file in location and returns the value, letting entrySize write and
     * return in one step.
     */
    private fun writeSizeFile(location: Path, size: Long): Long {
        ensureCacheDirectoryExists()
        val newSizeFile = location.resolve(layout.totalSizeFileName)
        DataOutputStream(newSizeFile.outputStream()).use {
            it.writeLong(size)
        }
        return size
    }

    /**
     * Derives the hashed key, entry directory and first key line from the caller's key; properties
     * initialise in declaration order, so entryDirectory is set by the time open can be called.
     */
    internal inner class DerivedKeyInfo(key: String) {
        val hashedKey = calculateCacheKey(key)

        /**
         * Returns null when the entry directory is missing. Otherwise stamps the directory's
         * last-access time from clock, which drives eviction order, and returns an entry on the
         * content subdirectory whose construction raises the ref count, so the caller must close
         * it.
         */
        fun open(typeForLog: String? = null): DiskCache.OpenedEntry? {
            locked {
                if (!entryDirectory.exists()) {
                    return null
                }
                typeForLog?.let { Logger.debug { "Cache $it: $keyFirstLine ($entryDirectory)" } }
                entryDirectory.setAttribute("lastAccessTime", FileTime.from(clock.instant()))
                val contentDir = entryDirectory.resolve(layout.contentName)
                return OpenedEntry(contentDir, hashedKey)
            }
        }

        /**
         * Absolute, because it is built from the absolute cache directory.
         */
        val entryDirectory = layout.dirForHashedKey(hashedKey)

        /**
         * Only this first line appears in logs.
         */
        val keyFirstLine = key.substringBefore('\n')
    }

    /**
     * Settings filled from picocli options; the starting values come from the system-property
     * delegates in the companion object.
     */
    class Configuration {
        @CommandLine.Option(
            names = ["--cache-free-space-limit"],
            description = [
                "If the disk has fewer gigabytes available than this threshold, the disk cache will be incrementally emptied until the threshold is passed or the cache is empty. It should be set comfortably larger than the maximum amount of space you expect to be required for any operation you do with the disk."
            ],
            paramLabel = "GB",
            converter = [GigabytesToBytes::class],
            defaultValue = "5.0",
            showDefaultValue = CommandLine.Help.Visibility.ALWAYS
        )
        /**
         * In bytes once GigabytesToBytes has converted the option.
         */
        var minFreeDiskSpace = freeSpaceThresholdProperty

        // Exceeding it doesn't fail anything, it only triggers a cleanup.
        @CommandLine.Option(
            names = ["--cache-limit"],
            description = [
                "If the cache becomes larger than this threshold (in gigabytes) the cache will be incrementally emptied until it's smaller."
            ],
            paramLabel = "GB",
            converter = [GigabytesToBytes::class],
            defaultValue = "10.0",
            showDefaultValue = CommandLine.Help.Visibility.ALWAYS
        )
        /**
         * In bytes; compared against the tracked total, not against a measurement of the whole
         * directory.
         */
        var maxSize = maxSizeProperty

        @CommandLine.Option(
            hidden = true,
            names = ["--skip-cache-lock"],
            description = ["Don't take the directory lock on the cache. This is only needed in case of concurrent access but may lead to corruption."]
        )
        /**
         * When true, open and close neither take nor release the directory lock.
         */
        var skipCacheLock = false
    }

    /**
     * A handle on one entry's content directory; it must be created under the lock and raises the
     * entry's ref count until closed.
     */
    private inner class OpenedEntry(override val directory: Path, override val hashedKey: String) :
        DiskCache.OpenedEntry {
        init {
            check(lock.isHeldByCurrentThread)
            incrementEntryRefCount(hashedKey)
        }

        /**
         * Measured on the parent, the entry directory, where the entry's size file lives.
         */
        override val sizeInBytes: Long
            get() = locked { entrySize(directory.parent) }

        /**
         * Releases this handle's ref and, while the cache is open, evicts old entries and clears
         * the trash if a limit is now broken.
         */
        override fun close() {
            locked {
                decrementEntryRefCount(hashedKey)
                if (opened) checkIsOversize().let {
                    if (it != SizeStatus.OK) {
                        trashToFreeUpDiskSpace(it)
                        clearTrash()
                    }
                }
            }
        }

        /**
         * Two handles on the same content directory are equal, whichever ref each one holds.
         */
        override fun equals(other: Any?) = (other as? OpenedEntry)?.directory == directory

        override fun hashCode() = directory.hashCode()
        override fun toString(): String {
            return hashedKey
        }
    }

    private companion object {
        private val freeSpaceThresholdProperty by longSystemProperty(5368709120L)
        private val maxSizeProperty by longSystemProperty(53687091200L)

        /**
         * The hashed key is the fingerprint of the full key string; it names the entry directory
         * and decides its prefix directories.
         */
        private fun calculateCacheKey(cacheKey: String): String {
            return fingerprint(cacheKey)
        }
    }
}
