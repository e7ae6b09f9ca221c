/*
 * Serializes work on one settings file per identity, across threads of this JVM and across
 * processes, by pairing an in-memory monitor with an OS file lock on a sibling lock file. A thread
 * that already holds the lock for a key runs nested blocks directly.
 */
package dev.talratia.jira.data.repository

import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

internal object JiraFileLocks {
    private val monitors = ConcurrentHashMap<String, Any>()
    private val held = ThreadLocal.withInitial { linkedSetOf<String>() }

    fun <T> withLock(
        settingsFile: File,
        identity: String,
        block: () -> T,
    ): T {
        // The identity is hashed to 64 hex characters, so any string gives a fixed-length name
        // that is safe to use in a file name.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        val lockFile = File(settingsFile.parentFile, ".${settingsFile.name}.$digest.lock")
        val key = lockFile.canonicalPath
        // Every path to the same canonical lock file shares one monitor, so only one thread per
        // JVM reaches the channel lock at a time.
        val monitor = monitors.computeIfAbsent(key) { Any() }
        return synchronized(monitor) {
            // This is the reentrant path: the thread already holds the monitor and the file lock,
            // and a second FileChannel lock on the same file in this JVM would throw
            // OverlappingFileLockException.
            if (key in held.get()) return@synchronized block()
            Files.createDirectories(lockFile.parentFile.toPath())
            FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                runCatching {
                    Files.setPosixFilePermissions(lockFile.toPath(), PosixFilePermissions.fromString("rw-------"))
                }
                channel.lock().use {
                    held.get().add(key)
                    try {
                        block()
                    } finally {
                        held.get().remove(key)
                    }
                }
            }
        }
    }
}
