/*
 * Checks JiraSettingsStorage on a path whose snapper directory doesn't exist yet. Before any
 * write, read gives empty Properties. A write nested in two transactions completes, and the file
 * ends owner-only with no temp file left.
 */
package dev.talratia.jira.data.repository

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JiraSettingsStorageTest {
    @Test
    fun `a manifest is written owner-only and read back, in nested transactions`(@TempDir dir: File) {
        val storage = JiraSettingsStorage(File(dir, "snapper/jira.properties"))
        assertTrue(storage.read().isEmpty)
        // The preemptive timeout turns a deadlock of the inner transaction on the outer one's lock
        // into a failure after 10 seconds, instead of a hung run.
        val read = assertTimeoutPreemptively<Properties>(Duration.ofSeconds(10)) {
            storage.transaction {
                storage.transaction { storage.write(Properties().apply { setProperty("schemaVersion", "2") }) }
                storage.read()
            }
        }
        assertEquals("2", read.getProperty("schemaVersion"))
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(storage.file.toPath())))
        // Lock files aside, only the manifest may remain, which shows the .tmp sibling was moved
        // over it.
        assertEquals(listOf("jira.properties"), storage.file.parentFile.list()!!.filter { !it.endsWith(".lock") })
    }
}
