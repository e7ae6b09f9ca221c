package dev.talratia.jira

import dev.talratia.jira.data.repository.ProcessCommandRunner
import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.stubs.AtlassianStandIn
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Shared by the tests of both modules: the stand-in, started once per test JVM, the user's browser,
 * and the real vault through secret-tool.
 */
object StandInHarness {
    val standIn: AtlassianStandIn by lazy {
        AtlassianStandIn(keyStore = File(System.getProperty("javax.net.ssl.trustStore"))).start()
    }

    /** What JiraSettingsRepositoryImpl.resolveConfigDir() names on Linux. */
    val configDir = File(System.getenv("XDG_CONFIG_HOME"), "snapper")
    /**
     * One client for all requests, using the JVM's trust store settings.
     */
    private val http = HttpClient.newHttpClient()

    /** Opens the URL as the user's browser would. */
    fun open(uri: URI): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString())

    fun brokerPost(path: String, json: String): HttpResponse<String> = http.send(
        HttpRequest.newBuilder(URI("${standIn.brokerUrl}$path")).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
        HttpResponse.BodyHandlers.ofString(),
    )

    /** Connects as the app does: start, the user approves in the browser, await. */
    fun connect(oauth: JiraOAuthService, site: String = "https://acme.atlassian.net"): JiraSettings {
        // The same three steps as the app: start, approval in the browser, then await.
        val authorization = oauth.startAuthorization(site).getOrThrow()
        check(open(authorization.authorizationUrl).statusCode() == 200)
        return oauth.awaitAuthorization(authorization).getOrThrow()
    }

    /** The secret of one of the connector's vault entries, or null. */
    fun vault(account: String): String? = secretTool("lookup", account).takeIf { it.exitCode == 0 }?.stdout

    /** No settings and none of the default vault entries that another test left. */
    fun reset() {
        // Removes the manifest and everything else under the config directory.
        configDir.deleteRecursively()
        // Only the default entries are cleared. Entries namespaced by a connection id stay, so
        // each test uses a new one or deletes its own.
        listOf("oauth-session", "api-token").forEach { secretTool("clear", it) }
    }

    /**
     * The service name must match the connector's, or lookup and clear would miss its entries.
     */
    private fun secretTool(action: String, account: String) =
        ProcessCommandRunner().run(listOf("secret-tool", action, "service", "dev.talratia.snapper.jira", "account", account), null)
}
