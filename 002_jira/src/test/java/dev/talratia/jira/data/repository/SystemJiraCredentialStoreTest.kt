package dev.talratia.jira.data.repository

import dev.talratia.jira.domain.model.JiraOAuthCredentials
import dev.talratia.jira.domain.repository.JiraCredentialStoreException
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SystemJiraCredentialStoreTest {
    @Test
    fun `macOS branch runs security for the one vault entry`(@TempDir dir: File) {
        val service = "dev.talratia.snapper.jira"
        val calls = mutableListOf<Pair<List<String>, String?>>()
        var answer = CommandResult(44, "", "")
        val store = SystemJiraCredentialStore(dir, "Mac OS X") { command, stdin -> answer.also { calls += command to stdin } }
        assertNull(store.readOAuthCredentials())
        store.deleteLegacyApiToken()
        answer = CommandResult(0, "", "")
        store.saveOAuthCredentials(JiraOAuthCredentials("access", "refresh", 42))
        assertEquals(
            listOf(
                listOf("/usr/bin/security", "find-generic-password", "-a", "oauth-session", "-s", service, "-w"),
                listOf("/usr/bin/security", "delete-generic-password", "-a", "api-token", "-s", service),
                listOf("/usr/bin/security", "add-generic-password", "-U", "-a", "oauth-session", "-s", service, "-w"),
            ),
            calls.map { it.first },
        )
        assertEquals("""{"accessToken":"access","refreshToken":"refresh","expiresAt":42}""" + "\n", calls.last().second)
        answer = CommandResult(51, "the-secret", "User interaction\nis not allowed.")
        val failure = assertThrows<JiraCredentialStoreException> { store.deleteOAuthCredentials() }
        assertEquals("Системное хранилище credentials завершилось с кодом 51: User interaction is not allowed.", failure.message)
    }
}
