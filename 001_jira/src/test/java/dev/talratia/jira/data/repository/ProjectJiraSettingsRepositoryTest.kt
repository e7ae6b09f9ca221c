/*
 * Checks ProjectJiraSettingsRepository with a manifest in a temp dir; StandInHarness.reset clears
 * the vault before each test. connect stores a connection built from the current settings with
 * fixed tokens a and r. The tests then check what the repository refuses and that failed refreshes
 * leave that stored pair unchanged.
 */
package dev.talratia.jira.data.repository

import dev.talratia.jira.JiraHttpResponse
import dev.talratia.jira.JiraOAuthClient
import dev.talratia.jira.JiraOAuthService
import dev.talratia.jira.StandInHarness
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ProjectJiraSettingsRepositoryTest {
    @TempDir
    lateinit var dir: File
    private val file get() = File(dir, "jira.properties")
    /**
     * Lazy, so it is built only after JUnit has injected dir; an eager initializer would touch the
     * lateinit field during construction.
     */
    private val repository by lazy { ProjectJiraSettingsRepository(file) }

    @BeforeEach
    fun reset() = StandInHarness.reset()

    /** A connection whose token has expired, as the broker's answer would store it. */
    private fun connect() = repository.getSettings().let {
        repository.connect(
            it,
            it.copy(baseUrl = "https://acme.atlassian.net", cloudId = "0b5e1c2d-aaaa", accessToken = "a", refreshToken = "r"),
        )
    }

    @Test
    fun `a stale identity, a second connect and an unknown schema are refused`() {
        val connected = connect()
        // identityRevision 2 doesn't match the stored identity after one connect, so the save is
        // refused as stale. A second connect while connected is refused, and schemaVersion 3 is
        // not read at all.
        val stale = assertThrows<IllegalStateException> { repository.saveSettings(connected.copy(identityRevision = 2)) }
        assertEquals("Подключение Jira изменилось; откройте настройки заново", stale.message)
        val again = assertThrows<IllegalStateException> { repository.connect(connected, connected) }
        assertEquals("Сначала отключите текущее подключение Jira", again.message)
        file.writeText("schemaVersion=3\n")
        val unknown = assertThrows<IllegalStateException> { repository.getSettings() }
        assertTrue(unknown.message!!.startsWith("Unsupported Jira settings version"), unknown.message)
    }

    @Test
    fun `a refresh that fails or gives no lifetime leaves the stored tokens as they were`() {
        // The stored token has expired, so freshSettings refreshes for each broker answer.
        // expiresIn 0 is refused as an invalid lifetime, and a 401 passes the broker's message
        // through. After either one, getSettings still gives a and r.
        val connected = connect()
        mapOf(
            """{"accessToken":"a2","refreshToken":"r2","expiresIn":0}""" to "OAuth broker returned invalid token lifetime",
            """{"message":"refresh token revoked"}""" to "Не удалось выполнить Jira OAuth (401). refresh token revoked",
        ).forEach { (answer, message) ->
            val status = if ("message" in answer) 401 else 200
            // Only the error body has a message field, so it is answered with 401 and the token
            // body with 200; the transport ignores the request.
            val client = JiraOAuthClient("http://localhost:9", transport = { JiraHttpResponse(status, emptyMap(), answer) })
            val failure = runCatching { JiraOAuthService(client, repository).freshSettings(connected) }.exceptionOrNull()
            assertEquals(message, failure?.message)
            assertEquals("a" to "r", repository.getSettings().let { it.accessToken to it.refreshToken })
        }
    }
}
