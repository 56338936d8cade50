package hydraulic.shell

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * Built-in commands done in Kotlin, working in [directory]: relative paths resolve against it.
 */
class Shell private constructor(private val directory: Path) : AutoCloseable {
   enum class SymlinkFollowing { FOLLOW, NEVER_FOLLOW }

   enum class HardLinkDiskUsageMode { INCLUDED }

   class RunOptions {
      var ignoreExitCodes = false
   }

   var symLinkFollowing = SymlinkFollowing.FOLLOW
   val runOptions = RunOptions()
   private var loggingLevel = Level.DEBUG

   /**
    * Recomputed on each read, so changing symLinkFollowing affects the next command.
    */
   private val visitOptions
      get() = if (symLinkFollowing == SymlinkFollowing.FOLLOW) setOf(FileVisitOption.FOLLOW_LINKS) else emptySet()

   /**
    * The level at which each command is logged; [Level.OFF] logs nothing.
    */
   fun setLoggingLevel(default: Level) {
      loggingLevel = default
   }

   private fun log(command: String) {
      when (loggingLevel) {
         Level.TRACE -> Logger.trace { command }
         Level.DEBUG -> Logger.debug { command }
         Level.INFO -> Logger.info { command }
         Level.WARN -> Logger.warn { command }
         Level.ERROR -> Logger.error { command }
         Level.OFF -> Unit
      }
   }

   /**
    * Deletes a file or directory tree; a path that doesn't exist is no error. Under
    * [SymlinkFollowing.NEVER_FOLLOW] a link is deleted itself, never what it points at.
    */
   fun rm(path: Path) {
      val target = directory.resolve(path)
      log("rm -r $target")
      // NOFOLLOW_LINKS makes a dangling link count as existing, so it is deleted rather than
      // skipped.
      if (Files.notExists(target, LinkOption.NOFOLLOW_LINKS)) return
      // Int.MAX_VALUE walks the whole depth. postVisitDirectory runs after a directory's entries,
      // so each directory is empty by the time it is deleted.
      Files.walkFileTree(target, visitOptions, Int.MAX_VALUE, object : SimpleFileVisitor<Path>() {
         override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            Files.delete(file)
            return FileVisitResult.CONTINUE
         }

         override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
            // A directory whose listing failed is left in place and its error is thrown.
            if (exc != null) throw exc
            Files.delete(dir)
            return FileVisitResult.CONTINUE
         }
      })
   }

   /**
    * Bytes of the regular files under [path], every hard link counted.
    */
   fun du(path: Path, hardLinks: HardLinkDiskUsageMode): Long {
      val target = directory.resolve(path)
      log("du ($hardLinks hard links) $target")
      // Kept in step with visitOptions, so a followed link counts at its target's size. Each hard
      // link counts again.
      val linkOptions = if (symLinkFollowing == SymlinkFollowing.FOLLOW) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
      return Files.walk(target, *visitOptions.toTypedArray()).use { paths ->
         paths.filter { Files.isRegularFile(it, *linkOptions) }.mapToLong { Files.size(it) }.sum()
      }
   }

   /**
    * Applies [fileMode] to each file and [directoryMode] to each directory under [path], such as
    * "+w" or "-x" for the owner.
    */
   fun chmod(path: Path, fileMode: String, directoryMode: String) {
      val target = directory.resolve(path)
      log("chmod $fileMode/$directoryMode $target")
      // Files.walk is given no options here, so it never follows links, whatever symLinkFollowing
      // says.
      Files.walk(target).use { paths ->
         paths.forEach { applyMode(it.toFile(), if (Files.isDirectory(it)) directoryMode else fileMode) }
      }
   }

   private fun applyMode(file: File, mode: String) {
      // An empty mode throws NoSuchElementException from first(); a bare "+" or "-" changes
      // nothing.
      val on = mode.first() == '+'
      require(on || mode.first() == '-') { "Unsupported mode: $mode" }
      for (permission in mode.drop(1)) {
         when (permission) {
            'r' -> file.setReadable(on)
            'w' -> file.setWritable(on)
            'x' -> file.setExecutable(on)
            else -> throw IllegalArgumentException("Unsupported mode: $mode")
         }
      }
   }

   /**
    * Runs an outside program, the command line split on spaces, and returns its standard output.
    */
   @Suppress("UNCHECKED_CAST")
   operator fun <T> invoke(commandLine: String): T {
      log(commandLine)
      // Split on single spaces, so an argument can't contain a space, and two spaces in a row give
      // an empty argument.
      val process = ProcessBuilder(commandLine.split(" ")).directory(directory.toFile())
         .redirectError(ProcessBuilder.Redirect.INHERIT).start()
      // Standard output is read to the end before waitFor, so the child never blocks on a full
      // pipe. Standard error is inherited.
      val output = process.inputStream.bufferedReader().readText()
      val exitCode = process.waitFor()
      if (exitCode != 0 && !runOptions.ignoreExitCodes) throw IOException("'$commandLine' exited with code $exitCode")
      // Unchecked: the output is a String, so binding T to any other type fails at the caller.
      return output as T
   }

   override fun close() {
   }

   companion object {
      fun at(directory: Path) = Shell(directory)
   }
}
