/*
 * Checks SystemJiraCredentialStore on each platform branch chosen by osName. Linux goes to the
 * real vault through secret-tool, macOS through MacJiraKeychain with a recording CommandRunner,
 * and Windows through a CommandRunner lambda that checks the powershell.exe command and keeps the
 * data in a file. Each test saves, reads and deletes one credential triple, and checks the
 * commands or files that result and how a failing tool is reported.
 */
package dev.talratia.jira.data.repository

import dev.talratia.jira.domain.model.JiraOAuthCredentials
import dev.talratia.jira.domain.repository.JiraCredentialStoreException
import java.io.File
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SystemJiraCredentialStoreTest {
    /**
     * The third value is expiresAt in epoch seconds; the store keeps all three as one JSON object,
     * as the macOS payload shows.
     */
    private val credentials = JiraOAuthCredentials("access", "refresh", 1_700_000_000)
    private val service = "dev.talratia.snapper.jira"

    @Test
    fun `linux vault keeps a namespaced store apart from the default one`(@TempDir dir: File) {
        // Both stores share dir, but the named one uses a random UUID namespace, so its entry
        // can't clash with the default one or another run's. Deleting the default entry first
        // makes its null read hold whatever earlier runs left.
        val default = SystemJiraCredentialStore(dir, osName = "Linux")
        val named = SystemJiraCredentialStore(dir, osName = "Linux", credentialNamespace = UUID.randomUUID().toString())
        default.deleteOAuthCredentials()
        named.saveOAuthCredentials(credentials)
        assertEquals(credentials, named.readOAuthCredentials())
        assertNull(default.readOAuthCredentials())
        // The second delete hits an absent entry and must not fail.
        named.deleteOAuthCredentials()
        named.deleteOAuthCredentials()
        assertNull(named.readOAuthCredentials())
    }

    @Test
    fun `macOS branch runs security through the keychain`(@TempDir dir: File) {
        val calls = mutableListOf<Pair<List<String>, String?>>()
        // answer starts as the tool's not-found status, so the read gives null and the delete
        // succeeds; the save then runs with status 0.
        var answer = CommandResult(44, "", "")
        // The lambda is the CommandRunner: it records each command with its stdin and returns the
        // current answer.
        val keychain = MacJiraKeychain { command, stdin -> answer.also { calls += command to stdin } }
        val store = SystemJiraCredentialStore(dir, osName = "Mac OS X", macKeychain = keychain, credentialNamespace = "work")
        val payload = """{"accessToken":"access","refreshToken":"refresh","expiresAt":1700000000}"""
        assertNull(store.readOAuthCredentials())
        store.deleteOAuthCredentials()
        answer = CommandResult(0, "", "")
        store.saveOAuthCredentials(credentials)
        // The three calls are the read, the explicit delete and the save. The account is oauth-
        // plus the namespace, and the save issues only add-generic-password with -U and the JSON
        // as the -w value. The null stdin of the last call shows nothing is sent on stdin.
        assertEquals(
            listOf(
                listOf("/usr/bin/security", "find-generic-password", "-a", "oauth-work", "-s", service, "-w"),
                listOf("/usr/bin/security", "delete-generic-password", "-a", "oauth-work", "-s", service),
                listOf("/usr/bin/security", "add-generic-password", "-U", "-a", "oauth-work", "-s", service, "-w", payload),
            ),
            calls.map { it.first },
        )
        assertNull(calls.last().second)

        // The trailing newline of stdout is trimmed before the JSON is parsed.
        answer = CommandResult(0, "$payload\n", "")
        assertEquals(credentials, store.readOAuthCredentials())
        // A status other than 0 and 44 fails. The message holds the code and stderr with its
        // newline and indentation collapsed to one space, and stdout does not appear in it.
        answer = CommandResult(36, "the-secret", "keychain\n  is locked")
        val failure = assertThrows<JiraCredentialStoreException> { store.readOAuthCredentials() }
        assertEquals("Системное хранилище credentials завершилось с кодом 36: keychain is locked", failure.message)
    }

    @Test
    fun `windows branch keeps a DPAPI file that powershell writes and reads`(@TempDir dir: File) {
        var fail = false
        // Stands in for powershell.exe: "protects" by reversing the text, in the file given last.
        val powershell = CommandRunner { command, stdin ->
            assertEquals(listOf("powershell.exe", "-NoLogo", "-NoProfile", "-NonInteractive", "-Command"), command.take(5))
            val file = File(command.last())
            // PowerShell runs all that follows -Command as one text: the path must reach the script
            // from the process's arguments and stay out of the code that runs.
            val code = command.drop(5).joinToString(" ").substringBeforeLast("\n#")
            assertTrue(code.startsWith("\$args=@([Environment]::GetCommandLineArgs()|Select-Object -Last 1);\nAdd-Type -AssemblyName System.Security;"), code)
            assertFalse(file.path in code)
            // When fail is set, the call answers as denied. A save passes the text on stdin and
            // the lambda writes it reversed; a read returns the file reversed. So a round trip
            // gives the text back only if the store names the same file both times.
            when {
                fail -> CommandResult(1, "the-secret", "Access is denied.")
                stdin != null -> CommandResult(0, "", "").also { file.writeText(stdin.reversed()) }
                else -> CommandResult(0, file.readText().reversed(), "")
            }
        }
        // The file is jira-oauth- plus the namespace with a .dpapi suffix, in the store's dir;
        // before any save, a read of the missing file gives null.
        val store = SystemJiraCredentialStore(dir, osName = "Windows 11", commandRunner = powershell, credentialNamespace = "work")
        val file = File(dir, "jira-oauth-work.dpapi")
        assertNull(store.readOAuthCredentials())
        store.saveOAuthCredentials(credentials)
        assertTrue(file.isFile)
        assertEquals(credentials, store.readOAuthCredentials())

        // With the runner failing, the read reports code 1 and stderr but not stdout, and the
        // delete still removes the file.
        fail = true
        val failure = assertThrows<JiraCredentialStoreException> { store.readOAuthCredentials() }
        assertEquals("Системное хранилище credentials завершилось с кодом 1: Access is denied.", failure.message)
        store.deleteOAuthCredentials()
        assertFalse(file.exists())
    }
}
