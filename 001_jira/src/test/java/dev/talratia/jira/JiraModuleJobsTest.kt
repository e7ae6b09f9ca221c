/*
 * Runs the connector's jobs end to end through the Koin graph of jiraModule. The graph points at
 * the broker of the AtlassianStandIn server, keeps settings in configDir and keeps tokens in the
 * system vault through secret-tool. connect includes the browser approval, so each test gets a
 * real token pair. Before each test, reset removes the settings directory and the default vault
 * entries, so tests don't see each other's state. A connection's tokens sit in a vault namespace
 * named by its connectionId.
 */
package dev.talratia.jira

import dev.talratia.jira.StandInHarness.brokerPost
import dev.talratia.jira.StandInHarness.configDir
import dev.talratia.jira.StandInHarness.connect
import dev.talratia.jira.StandInHarness.open
import dev.talratia.jira.StandInHarness.standIn
import dev.talratia.jira.StandInHarness.vault
import dev.talratia.jira.data.repository.JiraSettingsRepositoryImpl
import dev.talratia.jira.data.repository.SystemJiraCredentialStore
import dev.talratia.jira.domain.model.defaultJiraSettings
import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import java.io.File
import java.net.URI
import java.util.Properties
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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

/** The jobs of the current generation, run from jiraModule in Koin against the stand-in. */
class JiraModuleJobsTest {
    private val site = "https://acme.atlassian.net"
    /**
     * Each test instance builds its own Koin application. Reading standIn.brokerUrl starts the
     * shared server on first access, because the harness holds it lazily.
     */
    private val koin = koinApplication { modules(jiraModule(standIn.brokerUrl)) }.koin
    private val oauth = koin.get<JiraOAuthService>()
    private val issues = koin.get<JiraIssueService>()
    private val getSettings = koin.get<GetJiraSettingsUseCase>()
    private val saveSettings = koin.get<SaveJiraSettingsUseCase>()
    /**
     * Read afresh from configDir/jira.properties at each access, so it shows what the last call
     * wrote; it throws if no settings were saved yet.
     */
    private val manifest get() = Properties().apply { File(configDir, "jira.properties").inputStream().use(::load) }

    @BeforeEach
    fun reset() = StandInHarness.reset()

    /**
     * Opens the vault store of one connection, namespaced by its connectionId, and gives null when
     * it has no entry.
     */
    private fun vaultOf(connectionId: String) =
        SystemJiraCredentialStore(configDir, credentialNamespace = connectionId).readOAuthCredentials()

    @Test
    fun `connect stores the connection in a schema 2 manifest and its tokens in its own vault entry`() {
        assertTrue(oauth.isConfigured())
        val settings = connect(oauth, site)
        assertTrue(settings.isConnected)
        assertEquals(site, settings.baseUrl)
        assertEquals("2", manifest.getProperty("schemaVersion"))
        assertEquals("true", manifest.getProperty("connection.${settings.connectionId}.active"))
        assertEquals(settings.cloudId, manifest.getProperty("connection.${settings.connectionId}.cloudId"))
        val stored = vaultOf(settings.connectionId)
        assertEquals(settings.accessToken to settings.refreshToken, stored?.accessToken to stored?.refreshToken)
    }

    @Test
    fun `test connection gives the stand-in's user`() {
        // The server answers with a user built from the site host, which is the name and email the
        // assertions expect.
        val user = issues.testConnection(connect(oauth, site)).getOrThrow()
        assertEquals("User of acme.atlassian.net", user.displayName)
        assertEquals("user@acme.atlassian.net", user.emailAddress)
    }

    @Test
    fun `create issue sends the description as paragraphs with hard breaks and gives its link`() {
        val settings = connect(oauth, site)
        val description = "Open the app.\nPress Login.\n\nNothing happens."
        // The project key " acme " is trimmed and upper-cased, as the key ACME-n shows. issueUrl
        // accepts the lowercase key and gives the same /browse link. The server's record of the
        // issue gives back the original description text.
        val issue = issues.createIssue(settings, JiraIssueDraft(" acme ", "Login fails", description, "Bug")).getOrThrow()
        assertTrue(issue.key.matches(Regex("ACME-[1-9][0-9]*")), issue.key)
        assertEquals("$site/browse/${issue.key}", issue.url)
        assertEquals(issue.url, issues.issueUrl(settings, issue.key.lowercase()))
        val received = standIn.issue(settings.cloudId, issue.key)
        assertEquals("Bug" to description, received?.type to received?.description)
    }

    @Test
    fun `attach files uploads both files byte for byte`(@TempDir dir: File) {
        val settings = connect(oauth, site)
        val issue = issues.createIssue(settings, JiraIssueDraft("ACME", "Crash", "", "Task")).getOrThrow()
        // The text file holds CRLF and a line that starts with two dashes, and the PNG holds
        // 70,000 seeded random bytes. Line endings or multipart framing changed in the upload
        // would therefore show as a byte difference; names and order must match too.
        val files = listOf(
            File(dir, "log.txt").apply { writeText("line 1\r\n--not a boundary\n") },
            File(dir, "screen.png").apply { writeBytes(Random(7).nextBytes(70_000)) },
        )
        issues.attachFiles(settings, JiraAttachmentPayload(issue.key, files)).getOrThrow()
        val received = standIn.issue(settings.cloudId, issue.key)!!.attachments
        assertEquals(files.map { it.name }, received.map { it.filename })
        files.zip(received).forEach { (file, attachment) -> assertArrayEquals(file.readBytes(), attachment.bytes) }
    }

    @Test
    fun `a token about to expire is refreshed first and the new pair stored`() {
        // A 30-second lifetime makes the token count as about to expire, so the next call
        // refreshes first. The finally restores 3600 even if connect fails, because the server is
        // shared by every later test in the JVM.
        standIn.tokenLifetimeSeconds = 30
        val settings = try {
            connect(oauth, site)
        } finally {
            standIn.tokenLifetimeSeconds = 3600
        }
        issues.testConnection(settings).getOrThrow()
        val stored = vaultOf(settings.connectionId)!!
        assertNotEquals(settings.accessToken, stored.accessToken)
        assertNotEquals(settings.refreshToken, stored.refreshToken)
        // The broker refuses the old refresh token with 401 afterwards, so the refresh replaced
        // the pair rather than reusing it.
        assertEquals(401, brokerPost("/v2/jira/oauth/token", """{"refreshToken":"${settings.refreshToken}"}""").statusCode())
    }

    @Test
    fun `settings are kept per project, checked for revision and for the site of a live connection`() {
        // Settings are kept per project name given to getSettings. alp is stored as ALP, and beta,
        // whose issue type was never set, keeps Task.
        saveSettings(getSettings("alpha").copy(projectKey = "alp", issueType = "Bug"))
        saveSettings(getSettings("beta").copy(projectKey = "BET"))
        assertEquals("ALP" to "Bug", getSettings("alpha").let { it.projectKey to it.issueType })
        assertEquals("BET" to "Task", getSettings("beta").let { it.projectKey to it.issueType })

        // stale keeps the revision it was read at. The first save from it advances the stored
        // revision, so a second save from the same copy is refused instead of overwriting Story.
        val stale = getSettings("alpha")
        saveSettings(stale.copy(issueType = "Story"))
        val refused = assertThrows<IllegalStateException> { saveSettings(stale.copy(projectKey = "OLD")) }
        assertEquals("Настройки Jira изменились; откройте их заново", refused.message)

        // While a connection is live, saveSettings refuses a new site; changing it takes a
        // disconnect followed by a new connect.
        val connected = connect(oauth, site)
        val moved = assertThrows<IllegalArgumentException> { saveSettings(connected.copy(baseUrl = "https://other.atlassian.net")) }
        assertEquals("Чтобы изменить Jira URL, сначала отключите Jira и подключите новый сайт", moved.message)
    }

    @Test
    fun `disconnect ends the connection and deletes its vault entry`() {
        // Disconnect keeps the connection's keys but sets active to false and deletes its vault
        // entry. Settings captured before the disconnect then fail on use, because the connection
        // they name is no longer active.
        val settings = connect(oauth, site)
        oauth.disconnect()
        assertFalse(getSettings().isConnected)
        assertEquals("false", manifest.getProperty("connection.${settings.connectionId}.active"))
        assertNull(vaultOf(settings.connectionId))
        val failure = issues.testConnection(settings).exceptionOrNull()
        assertEquals("Подключение Jira отключено или изменилось; подключитесь заново", failure?.message)
    }

    @Test
    fun `settings of the earlier generation are migrated on first read`() {
        // Tokens the broker really issued, through protocol v1 as the earlier generation got them.
        val session = Json.parseToJsonElement(brokerPost("/v1/jira/oauth/sessions", """{"siteUrl":"$site"}""").body()).jsonObject
        // Opening the authorization URL approves the session. After that, a GET of the session by
        // its id returns the grant, and every one of its values is read as a string.
        open(URI(session.getValue("authorizationUrl").jsonPrimitive.content))
        val grant = Json.parseToJsonElement(
            open(URI("${standIn.brokerUrl}/v1/jira/oauth/sessions/${session.getValue("sessionId").jsonPrimitive.content}")).body(),
        ).jsonObject.mapValues { it.value.jsonPrimitive.content }
        // The file and the vault entry as the earlier generation's JiraSettingsRepositoryImpl leaves them.
        JiraSettingsRepositoryImpl(File(configDir, "jira.properties")).saveSettings(
            defaultJiraSettings.copy(
                baseUrl = site,
                cloudId = grant.getValue("cloudId"),
                accessToken = grant.getValue("accessToken"),
                refreshToken = grant.getValue("refreshToken"),
                accessTokenExpiresAtEpochSeconds = System.currentTimeMillis() / 1000 + 3600,
                accountName = grant.getValue("accountName"),
                projectKey = "ACME",
            ),
        )

        // The first read migrates: the manifest becomes schema 2, the project key carries over,
        // the access token moves to the new connection's vault entry and the oauth-session entry
        // is removed. testConnection with the migrated settings shows the moved tokens still work.
        val migrated = getSettings()
        assertEquals("2", manifest.getProperty("schemaVersion"))
        assertEquals("ACME", migrated.projectKey)
        assertEquals(grant["accessToken"], vaultOf(migrated.connectionId)?.accessToken)
        assertNull(vault("oauth-session"))
        assertEquals(migrated.accountName, issues.testConnection(migrated).getOrThrow().displayName)

        // A second earlier layout, with a plain apiToken in the file, after a reset that clears
        // the first case. Reading it gives unconnected settings and moves the token to the
        // api-token vault entry. The token is then gone from the file, checked both as a key and
        // as raw text.
        StandInHarness.reset()
        File(configDir.apply { mkdirs() }, "jira.properties").writeText("baseUrl=$site\napiToken=plain-secret\nemail=me@acme.test\n")
        assertFalse(getSettings().isConnected)
        assertEquals("plain-secret", vault("api-token"))
        assertNull(manifest.getProperty("apiToken"))
        assertFalse("plain-secret" in File(configDir, "jira.properties").readText())
    }
}
