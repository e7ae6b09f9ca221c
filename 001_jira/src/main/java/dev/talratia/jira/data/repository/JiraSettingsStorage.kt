package dev.talratia.jira.data.repository

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * The settings manifest on disk. Each read-check-write runs in [transaction], locked across
 * threads and processes.
 */
internal class JiraSettingsStorage(val file: File) {
    /** Empty when there is no file yet. */
    fun read(): Properties = Properties().apply {
        if (file.isFile) file.inputStream().use(::load)
    }

    /**
     * Written to a synced sibling temp file that is then moved over the manifest, so a crash leaves
     * the old or the new file, never a partial one; only the owner may read it.
     */
    fun write(properties: Properties) {
        val directory = file.absoluteFile.parentFile
        Files.createDirectories(directory.toPath())
        // Made owner-only, since the manifest sits in it. Where the filesystem has no POSIX
        // permissions this throws, and runCatching lets the write go on without them.
        runCatching { Files.setPosixFilePermissions(directory.toPath(), PosixFilePermissions.fromString("rwx------")) }
        // The temp file is in the same directory so the move stays on one filesystem, where a
        // rename can be atomic. Its name is fixed, so two writers sharing it must be kept apart by
        // [transaction].
        val tmp = File(directory, "${file.name}.tmp")
        tmp.outputStream().use { output ->
            properties.store(output, "Jira settings; OAuth tokens are stored in the OS credential vault")
            // Forces the bytes to disk before the move, so the renamed file is never an empty or
            // partial one after a crash.
            output.fd.sync()
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            // Where an atomic move is refused, the manifest is still replaced, but a crash during
            // this move is no longer covered.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // Set after the move because the temp file was created with default permissions. It is
        // ignored where POSIX attributes are unsupported.
        runCatching { Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------")) }
    }

    /** Reentrant on the same thread, so a transaction may run inside another. */
    fun <T> transaction(block: () -> T): T = JiraFileLocks.withLock(file, "settings-manifest", block)
}
