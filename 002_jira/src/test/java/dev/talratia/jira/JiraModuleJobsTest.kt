/*
 * Drives the services that jiraModule wires in Koin from end to end, using the server and helpers
 * of StandInHarness, and checks what ends up on disk, in the system vault and on the server. Each
 * test gets its own Koin graph and services. configDir and standIn are shared, and
 * StandInHarness.reset puts them back before every test. The jobs covered are connecting by OAuth
 * polling, creating an issue with attachments, refreshing tokens, saving and reading settings,
 * disconnecting, and moving a plain API token out of the settings file.
 */
package dev.talratia.jira

import dev.talratia.jira.StandInHarness.brokerPost
import dev.talratia.jira.StandInHarness.configDir
import dev.talratia.jira.StandInHarness.connect
import dev.talratia.jira.StandInHarness.open
import dev.talratia.jira.StandInHarness.standIn
import dev.talratia.jira.StandInHarness.vault
import dev.talratia.jira.data.repository.SystemJiraCredentialStore
import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import java.io.File
import java.util.Properties
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication

/** The jobs of the earlier generation, run from its jiraModule in Koin against the stand-in. */
class JiraModuleJobsTest {
    private val site = "https://acme.atlassian.net"
    /**
     * koinApplication builds an isolated graph rather than the global one, and JUnit creates a new
     * instance of this class for every test, so no service state carries over between tests.
     */
    private val koin = koinApplication { modules(jiraModule(standIn.brokerUrl)) }.koin
    private val oauth = koin.get<JiraOAuthService>()
    private val issues = koin.get<JiraIssueService>()
    private val getSettings = koin.get<GetJiraSettingsUseCase>()
    private val saveSettings = koin.get<SaveJiraSettingsUseCase>()
    /**
     * The plain settings file that the module keeps in configDir; tests read and write it directly
     * to see what is kept outside the vault.
     */
    private val file = File(configDir, "jira.properties")

    @BeforeEach
    fun reset() = StandInHarness.reset()

    /**
     * Reads the vault through a new store over the same configDir, so it sees what was persisted
     * rather than anything the module's services hold in memory; it gives null when the store
     * reads no OAuth entry.
     */
    private fun stored() = SystemJiraCredentialStore(configDir).readOAuthCredentials()?.let { it.accessToken to it.refreshToken }

    @Test
    fun `connect by polling stores the settings file and the vault entry`() {
        assertTrue(oauth.isConfigured())
        val authorization = oauth.startAuthorization(site).getOrThrow()
        // A session id of at least 20 characters is expected; JiraOAuthServiceTest builds its
        // valid ids from 20 characters too.
        assertTrue(authorization.sessionId.length >= 20)
        // Opening the authorization URL plays the browser's part and approves the session; only
        // after that can the polling in awaitAuthorization finish instead of running to its
        // five-minute timeout.
        assertEquals(200, open(authorization.authorizationUrl).statusCode())
        val settings = oauth.awaitAuthorization(authorization).getOrThrow()
        assertTrue(settings.isConnected)
        val properties = Properties().apply { file.inputStream().use(::load) }
        // Only the site and cloudId go into the properties file; the tokens are checked in the
        // vault on the next line.
        assertEquals(site to settings.cloudId, properties.getProperty("baseUrl") to properties.getProperty("cloudId"))
        assertEquals(settings.accessToken to settings.refreshToken, stored())
    }

    @Test
    fun `test connection, create issue, attach files and issue link through JiraIssueService`(@TempDir dir: File) {
        val settings = connect(oauth, site)
        // The display name comes from the server's myself answer, which builds it from the site's
        // host.
        assertEquals("User of acme.atlassian.net", issues.testConnection(settings).getOrThrow().displayName)
        // The description holds one single and one double line break, so the check on
        // received.description below shows that both kinds survive the trip unchanged.
        val issue = issues.createIssue(settings, JiraIssueDraft("ACME", "Login fails", "First.\nStill first.\n\nSecond.", "Story"))
            .getOrThrow()
        assertEquals("$site/browse/${issue.key}", issue.url)
        // Random(3) is seeded, so the 4096 bytes are the same on every run; arbitrary binary
        // content would expose any text decoding of the upload.
        val attachment = File(dir, "trace.log").apply { writeBytes(Random(3).nextBytes(4096)) }
        issues.attachFiles(settings, JiraAttachmentPayload(issue.key, listOf(attachment))).getOrThrow()
        // standIn.issue gives what the server recorded under this cloudId and key; the !! fails
        // the test when no such issue was created.
        val received = standIn.issue(settings.cloudId, issue.key)!!
        assertEquals("First.\nStill first.\n\nSecond.", received.description)
        assertArrayEquals(attachment.readBytes(), received.attachments.single().bytes)
        // issueUrl must rebuild the same browse link that createIssue returned.
        assertEquals(issue.url, issues.issueUrl(settings, issue.key))
    }

    @Test
    fun `freshSettings refreshes a token about to expire and stores the new pair`() {
        // A 30-second lifetime makes the access token issued during connect count as about to
        // expire; the finally puts 3600 back even if connect throws, so tokens issued later live
        // normally.
        standIn.tokenLifetimeSeconds = 30
        val settings = try {
            connect(oauth, site)
        } finally {
            standIn.tokenLifetimeSeconds = 3600
        }
        // freshSettings must refresh here, which the new refresh token proves, and it must store
        // the new pair in the vault.
        val fresh = oauth.freshSettings(settings)
        assertNotEquals(settings.refreshToken, fresh.refreshToken)
        assertEquals(fresh.accessToken to fresh.refreshToken, stored())
        // The old refresh token is now refused with 401, because the server accepts each refresh
        // token only once; this shows that freshSettings really spent it.
        assertEquals(401, brokerPost("/v1/jira/oauth/token", """{"refreshToken":"${settings.refreshToken}"}""").statusCode())
    }

    @Test
    fun `settings are saved and read back, and a live connection keeps its site`() {
        // The input has a trailing slash and a lower-case project key; the read-back expects the
        // slash dropped and the key upper-cased, so "acme" becomes "ACME".
        saveSettings(getSettings().copy(baseUrl = "$site/", projectKey = "acme", issueType = "Bug"))
        assertEquals(Triple(site, "ACME", "Bug"), getSettings().let { Triple(it.baseUrl, it.projectKey, it.issueType) })
        val connected = connect(oauth, site)
        // Once connected, saving a different baseUrl throws IllegalArgumentException with the
        // exact message checked on the next line.
        val moved = assertThrows<IllegalArgumentException> { saveSettings(connected.copy(baseUrl = "https://other.atlassian.net")) }
        assertEquals("Чтобы изменить Jira URL, сначала отключите Jira и подключите новый сайт", moved.message)
    }

    @Test
    fun `disconnect clears the credentials, deletes the vault entry and keeps the site`() {
        connect(oauth, site)
        oauth.disconnect()
        val settings = getSettings()
        assertFalse(settings.isConnected)
        assertEquals(site, settings.baseUrl)
        // The OAuth entry is gone from the vault, while baseUrl above still reads as the site.
        assertNull(vault("oauth-session"))
    }

    @Test
    fun `a plain apiToken is moved into the vault and out of the file on first read`() {
        // The directory may not exist yet, because no module code has written to it in this test.
        configDir.mkdirs()
        // The legacy file format, with apiToken and email held in plain text.
        file.writeText("baseUrl=$site\napiToken=plain-secret\nemail=me@acme.test\n")
        // The first read does the migration: the token moves into the vault under "api-token", and
        // both the token and the email line leave the file.
        assertEquals(site, getSettings().baseUrl)
        assertEquals("plain-secret", vault("api-token"))
        assertFalse("plain-secret" in file.readText() || "email" in file.readText())
    }
}
