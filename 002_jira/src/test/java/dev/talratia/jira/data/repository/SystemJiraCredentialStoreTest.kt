/*
 * Tests SystemJiraCredentialStore on macOS and on Windows from any machine, by passing in the OS
 * name and a lambda that runs the commands. The macOS test records each command line with its
 * standard input and sets the exit code through answer. It covers a code that reads as missing, a
 * success, and a failure that must become JiraCredentialStoreException. The Windows test lets the
 * lambda play powershell with a reversible file write, then checks how the script gets the file
 * path and that saved credentials read back equal.
 */
package dev.talratia.jira.data.repository

import dev.talratia.jira.domain.model.JiraOAuthCredentials
import dev.talratia.jira.domain.repository.JiraCredentialStoreException
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SystemJiraCredentialStoreTest {
    @Test
    fun `macOS branch runs security for the one vault entry`(@TempDir dir: File) {
        val service = "dev.talratia.snapper.jira"
        val calls = mutableListOf<Pair<List<String>, String?>>()
        // answer changes between steps; with code 44 the read gives null and the legacy delete
        // does not throw, whereas code 51 later makes the store throw.
        var answer = CommandResult(44, "", "")
        val store = SystemJiraCredentialStore(dir, "Mac OS X") { command, stdin -> answer.also { calls += command to stdin } }
        assertNull(store.readOAuthCredentials())
        store.deleteLegacyApiToken()
        answer = CommandResult(0, "", "")
        store.saveOAuthCredentials(JiraOAuthCredentials("access", "refresh", 42))
        // Exactly three commands, in this order: the read prints the secret with -w, the delete
        // names the legacy api-token account, and the add uses -U with the JSON after -w.
        assertEquals(
            listOf(
                listOf("/usr/bin/security", "find-generic-password", "-a", "oauth-session", "-s", service, "-w"),
                listOf("/usr/bin/security", "delete-generic-password", "-a", "api-token", "-s", service),
                listOf(
                    "/usr/bin/security", "add-generic-password", "-U", "-a", "oauth-session", "-s", service,
                    "-w", """{"accessToken":"access","refreshToken":"refresh","expiresAt":42}""",
                ),
            ),
            calls.map { it.first },
        )
        // The add gets no standard input, because the secret travels as the -w argument.
        assertNull(calls.last().second)
        // The secret on stdout must stay out of the message, and the line break in stderr is
        // expected to become a space.
        answer = CommandResult(51, "the-secret", "User interaction\nis not allowed.")
        val failure = assertThrows<JiraCredentialStoreException> { store.deleteOAuthCredentials() }
        assertEquals("Системное хранилище credentials завершилось с кодом 51: User interaction is not allowed.", failure.message)
    }

    @Test
    fun `windows branch hands the DPAPI file to powershell as an argument`(@TempDir dir: File) {
        val credentials = JiraOAuthCredentials("access", "refresh", 42)
        // Stands in for powershell.exe: "protects" by reversing the text, in the file given last.
        val store = SystemJiraCredentialStore(dir, "Windows 11") { command, stdin ->
            val file = File(command.last())
            // PowerShell runs all that follows -Command as one text: the path must reach the script
            // from the process's arguments and stay out of the code that runs.
            val code = command.drop(5).joinToString(" ").substringBeforeLast("\n#")
            // The script must begin by taking the last process argument into $args and loading
            // System.Security for DPAPI. Everything from the last "\n#" on is cut away before
            // these checks. So the path has to sit after such a line start, where PowerShell reads
            // it as a comment.
            assertTrue(code.startsWith("\$args=@([Environment]::GetCommandLineArgs()|Select-Object -Last 1);\nAdd-Type -AssemblyName System.Security;"), code)
            // The path appears nowhere in the code part, so it cannot run as script text.
            assertFalse(file.path in code)
            // Saving passes the plaintext on stdin, and the lambda stores it reversed in the file.
            stdin?.let { file.writeText(it.reversed()) }
            // Reading passes no stdin and gets the file's text reversed back, which must parse to
            // the saved credentials.
            CommandResult(0, if (stdin == null) file.readText().reversed() else "", "")
        }
        store.saveOAuthCredentials(credentials)
        assertEquals(credentials, store.readOAuthCredentials())
    }
}
