/*
 * STAND-IN, for the tests and the example only: a small working replacement for three servers that
 * cannot be had here, written from the connector's own callers.
 * - The connector's OAuth broker, protocols v1 (the client polls the session) and v2 (the consent
 *   page makes the browser POST the result to the client's loopback receiver), plain HTTP on
 *   127.0.0.1:PORT.
 * - The consent page at https://auth.atlassian.com/authorize, which approves a broker session.
 * - The Jira Cloud REST API at https://api.atlassian.com/ex/jira/{cloudId}/rest/api/3/.
 * Sessions, tokens, issues and attachments are kept in memory. Both HTTPS hosts are served on
 * 127.0.0.1:443 with a self-signed certificate that keytool makes into stubs/target/atlassian.p12;
 * a client JVM reaches them with -Djdk.net.hosts.file=stubs/hosts and that file as trust store.
 */
package dev.talratia.jira.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Started with [start] and stopped with [close]. Tokens issued from then on live for
 * [tokenLifetimeSeconds].
 */
class AtlassianStandIn(
    private val brokerPort: Int = 0,
    @Volatile var tokenLifetimeSeconds: Long = 3600,
    private val keyStore: File = File("stubs/target/atlassian.p12"),
) : AutoCloseable {
    class Site(val url: String, val cloudId: String, val accountId: String, val displayName: String, val email: String)

    class Issue(val id: String, val key: String, val type: String, val summary: String, val description: String) {
        val attachments = CopyOnWriteArrayList<Attachment>()
    }

    class Attachment(val id: String, val filename: String, val mimeType: String, val bytes: ByteArray)

    private class Session(
        val siteUrl: String,
        val loopbackUri: URI? = null,
        val nonce: String? = null,
        val brokerOrigin: String? = null,
    ) {
        @Volatile var approved: Boolean = false

        @Volatile var connection: JsonObject? = null
    }

    private class Reply(val status: Int, val body: String, val contentType: String = "application/json")

    private class Grant(val site: Site, val expiresAtMillis: Long)

    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val sites = ConcurrentHashMap<String, Site>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Site>()
    private val issues = ConcurrentHashMap<String, Issue>()
    private val issueNumbers = ConcurrentHashMap<String, AtomicInteger>()
    private val ids = AtomicLong(10000)
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
    private lateinit var broker: HttpServer
    private lateinit var https: HttpsServer
    private lateinit var browser: HttpClient

    val brokerUrl: String get() = "http://127.0.0.1:${broker.address.port}"

    /** The issue that Jira Cloud holds under this key on that cloud, with what it received. */
    fun issue(cloudId: String, key: String): Issue? = issues["$cloudId/$key"]

    fun start(): AtlassianStandIn {
        StandInCertificate.ensure(keyStore)
        val password = StandInCertificate.PASSWORD.toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        browser = HttpClient.newHttpClient()
        broker = HttpServer.create(InetSocketAddress("127.0.0.1", brokerPort), 16).apply {
            executor = this@AtlassianStandIn.executor
            createContext("/") { serve(it, ::brokerRoute) }
            start()
        }
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = this@AtlassianStandIn.executor
            createContext("/") { serve(it, ::httpsRoute) }
            start()
        }
        return this
    }

    override fun close() {
        broker.stop(0)
        https.stop(0)
        executor.shutdownNow()
    }

    private fun serve(exchange: HttpExchange, route: (HttpExchange) -> Reply) {
        exchange.use {
            val reply = try {
                route(exchange)
            } catch (error: IllegalArgumentException) {
                Reply(400, buildJsonObject { put("message", error.message ?: "Bad request") }.toString())
            }
            val bytes = reply.body.toByteArray()
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        }
    }

    // ---- OAuth broker ----

    private fun brokerRoute(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        return when {
            method == "POST" && path == "/v2/jira/oauth/sessions" -> {
                val body = jsonBody(exchange)
                val loopback = URI.create(requireNotNull(body.string("loopbackUri")) { "loopbackUri is required" })
                require(loopback.scheme == "http" && loopback.host == "127.0.0.1" && loopback.port > 0) {
                    "loopbackUri must be http://127.0.0.1:PORT/..."
                }
                val nonce = body.string("nonce")?.takeIf(String::isNotBlank)
                    ?: throw IllegalArgumentException("nonce is required")
                val origin = "http://" + exchange.requestHeaders.getFirst("Host")
                val id = newSession(Session(siteUrl(body), loopback, nonce, origin))
                Reply(201, buildJsonObject {
                    put("protocolVersion", 2)
                    put("authorizationUrl", authorizationUrl(id))
                }.toString())
            }
            method == "POST" && path == "/v1/jira/oauth/sessions" -> {
                val id = newSession(Session(siteUrl(jsonBody(exchange))))
                Reply(201, buildJsonObject {
                    put("sessionId", id)
                    put("authorizationUrl", authorizationUrl(id))
                }.toString())
            }
            method == "GET" && path.startsWith("/v1/jira/oauth/sessions/") -> {
                val id = path.removePrefix("/v1/jira/oauth/sessions/")
                val session = sessions[id] ?: return brokerError(404, "Unknown OAuth session")
                val connection = session.connection ?: return Reply(202, """{"status":"pending"}""")
                // The connection is handed out once.
                if (!sessions.remove(id, session)) return brokerError(404, "Unknown OAuth session")
                Reply(200, connection.toString())
            }
            method == "POST" && (path == "/v1/jira/oauth/token" || path == "/v2/jira/oauth/token") -> {
                val refreshToken = jsonBody(exchange).string("refreshToken").orEmpty()
                // Each refresh token works once: it is removed before the new pair is issued.
                val site = refreshTokens.remove(refreshToken) ?: return brokerError(401, "Unknown or used refresh token")
                Reply(200, tokens(site).toString())
            }
            else -> brokerError(404, "Not found")
        }
    }

    private fun brokerError(status: Int, message: String) =
        Reply(status, buildJsonObject { put("message", message) }.toString())

    private fun newSession(session: Session): String = randomToken().also { sessions[it] = session }

    private fun authorizationUrl(sessionId: String) =
        "https://auth.atlassian.com/authorize?audience=api.atlassian.com&response_type=code&prompt=consent&state=$sessionId"

    /** The site must be a bare https origin: no credentials, path, query or fragment. */
    private fun siteUrl(body: JsonObject): String {
        val value = body.string("siteUrl").orEmpty()
        val site = runCatching { URI(value) }.getOrNull()
        require(
            site != null && site.scheme == "https" && !site.host.isNullOrBlank() && site.rawUserInfo == null &&
                site.rawPath.isNullOrEmpty() && site.rawQuery == null && site.rawFragment == null,
        ) { "siteUrl must be an https site such as https://example.atlassian.net" }
        return value.lowercase()
    }

    private fun tokens(site: Site): JsonObject {
        val lifetime = tokenLifetimeSeconds
        val accessToken = randomToken()
        val refreshToken = randomToken()
        accessTokens[accessToken] = Grant(site, System.currentTimeMillis() + lifetime * 1000)
        refreshTokens[refreshToken] = site
        return buildJsonObject {
            put("accessToken", accessToken)
            put("refreshToken", refreshToken)
            put("expiresIn", lifetime)
        }
    }

    // ---- HTTPS: consent page and Jira Cloud ----

    private fun httpsRoute(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path == "/authorize") return consent(exchange)
        val match = API_PATH.matchEntire(path) ?: return Reply(404, errorMessages("Not found"))
        val (cloudId, resource) = match.destructured
        val site = authorizedSite(exchange, cloudId) ?: return Reply(401, errorMessages("Unauthorized; scope does not match"))
        val attachments = ATTACHMENTS.matchEntire(resource)
        return when {
            // Only accountId, displayName and emailAddress are returned, with a made-up name and
            // email; Jira Cloud's myself returns the signed-in user's account with more fields.
            exchange.requestMethod == "GET" && resource == "myself" -> Reply(200, buildJsonObject {
                put("accountId", site.accountId)
                put("displayName", site.displayName)
                put("emailAddress", site.email)
            }.toString())
            exchange.requestMethod == "POST" && resource == "issue" -> createIssue(cloudId, jsonBody(exchange))
            exchange.requestMethod == "POST" && attachments != null ->
                attach(exchange, cloudId, attachments.groupValues[1])
            else -> Reply(404, errorMessages("Not found"))
        }
    }

    /**
     * Approves the session named by state. For v1 the next poll completes; for v2 this does what
     * the broker's callback page makes the browser do, and answers with what the receiver said.
     */
    private fun consent(exchange: HttpExchange): Reply {
        val state = exchange.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("state=") }?.removePrefix("state=")
        val session = state?.let(sessions::get) ?: return Reply(404, "Unknown authorization request", TEXT)
        // Here a bare GET approves the session, whereas the real consent page at
        // auth.atlassian.com first has the user sign in and press Accept.
        synchronized(session) {
            if (session.approved) return Reply(409, "Authorization already approved", TEXT)
            session.approved = true
        }
        val site = sites.computeIfAbsent(session.siteUrl) { url ->
            val host = URI(url).host
            Site(url, UUID.randomUUID().toString(), randomHex(24), "User of $host", "user@$host")
        }
        val connection = buildJsonObject {
            put("siteUrl", site.url)
            put("cloudId", site.cloudId)
            put("accountName", site.displayName)
            tokens(site).forEach { (name, value) -> put(name, value) }
        }
        val loopback = session.loopbackUri
        if (loopback == null) {
            session.connection = connection
            return Reply(200, "Access approved; return to the app.", TEXT)
        }
        sessions.remove(state)
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(connection.toString().toByteArray())
        val form = "nonce=${URLEncoder.encode(session.nonce, Charsets.UTF_8)}&payload=$payload"
        val answer = browser.send(
            HttpRequest.newBuilder(loopback)
                .header("Origin", session.brokerOrigin)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        return Reply(answer.statusCode(), answer.body(), TEXT)
    }

    private fun authorizedSite(exchange: HttpExchange, cloudId: String): Site? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val grant = accessTokens[token] ?: return null
        return grant.site.takeIf { it.cloudId == cloudId && grant.expiresAtMillis > System.currentTimeMillis() }
    }

    private fun createIssue(cloudId: String, body: JsonObject): Reply {
        val fields = body["fields"] as? JsonObject
        val project = (fields?.get("project") as? JsonObject)?.string("key").orEmpty()
        val summary = fields?.string("summary").orEmpty()
        val type = (fields?.get("issuetype") as? JsonObject)?.string("name").orEmpty()
        val errors = buildJsonObject {
            // Only the key's form is checked, whereas Jira Cloud also needs the project to exist
            // and the user to be allowed to create issues in it.
            if (!PROJECT_KEY.matches(project)) put("project", "Specify a valid project ID or key")
            if (summary.isBlank()) put("summary", "You must specify a summary of the issue.")
            // Only Task, Bug and Story are accepted, whereas in Jira Cloud the valid issue types
            // depend on each project's configuration.
            if (type !in ISSUE_TYPES) put("issuetype", "Specify a valid issue type")
        }
        if (errors.isNotEmpty()) return Reply(400, buildJsonObject { put("errors", errors) }.toString())
        val number = issueNumbers.computeIfAbsent("$cloudId/$project") { AtomicInteger() }.incrementAndGet()
        // The description is kept as flat text, whereas Jira Cloud keeps the Atlassian Document
        // Format itself, formatting included.
        val issue = Issue(ids.incrementAndGet().toString(), "$project-$number", type, summary, adfText(fields?.get("description")))
        issues["$cloudId/${issue.key}"] = issue
        println("Jira stand-in: created ${issue.key} [${issue.type}] ${issue.summary}: ${JsonPrimitive(issue.description)}")
        return Reply(201, buildJsonObject {
            put("id", issue.id)
            put("key", issue.key)
            put("self", "https://api.atlassian.com/ex/jira/$cloudId/rest/api/3/issue/${issue.id}")
        }.toString())
    }

    /** Atlassian Document Format back to text: paragraphs apart by a blank line, hard breaks as line breaks. */
    private fun adfText(node: JsonElement?): String {
        val element = node as? JsonObject ?: return ""
        val children = (element["content"] as? JsonArray).orEmpty()
        return when (element.string("type")) {
            "text" -> element.string("text").orEmpty()
            "hardBreak" -> "\n"
            "doc" -> children.joinToString("\n\n", transform = ::adfText)
            else -> children.joinToString("", transform = ::adfText)
        }
    }

    private fun attach(exchange: HttpExchange, cloudId: String, key: String): Reply {
        if (exchange.requestHeaders.getFirst("X-Atlassian-Token") != "no-check") {
            return Reply(403, errorMessages("XSRF check failed"))
        }
        val issue = issue(cloudId, key)
            ?: return Reply(404, errorMessages("Issue does not exist or you do not have permission to see it."))
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            .substringAfter("boundary=", "").trim('"')
        require(boundary.isNotEmpty()) { "Expected multipart/form-data with a boundary" }
        // ISO-8859-1 maps each byte to one char and back, so the file bytes come out unchanged.
        val text = String(exchange.requestBody.readAllBytes(), Charsets.ISO_8859_1)
        val added = text.split("--$boundary").drop(1).takeWhile { !it.startsWith("--") }.map { chunk ->
            val part = chunk.removePrefix("\r\n").removeSuffix("\r\n")
            val headers = part.substringBefore("\r\n\r\n")
            val filename = FILENAME.find(headers)?.groupValues?.get(1)
            require(filename != null && "name=\"file\"" in headers) { "Each part must be a file named \"file\"" }
            val mimeType = CONTENT_TYPE.find(headers)?.groupValues?.get(1)?.substringBefore(';')?.trim()
            Attachment(ids.incrementAndGet().toString(), filename, mimeType ?: "application/octet-stream",
                part.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        require(added.isNotEmpty()) { "No file in the request" }
        issue.attachments.addAll(added)
        added.forEach { println("Jira stand-in: attached ${it.filename} (${it.bytes.size} bytes) to $key") }
        // Each attachment is answered with id, filename, size and mimeType only, whereas Jira
        // Cloud's answer also carries fields such as self, author, created and content.
        return Reply(200, buildJsonArray {
            added.forEach {
                add(buildJsonObject {
                    put("id", it.id)
                    put("filename", it.filename)
                    put("size", it.bytes.size)
                    put("mimeType", it.mimeType)
                })
            }
        }.toString())
    }

    // ---- helpers ----

    private fun jsonBody(exchange: HttpExchange): JsonObject =
        runCatching { Json.parseToJsonElement(exchange.requestBody.readAllBytes().decodeToString()).jsonObject }
            .getOrElse { throw IllegalArgumentException("Expected a JSON object") }

    private fun JsonObject.string(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

    private fun errorMessages(message: String) =
        buildJsonObject { put("errorMessages", buildJsonArray { add(JsonPrimitive(message)) }) }.toString()

    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun randomHex(length: Int): String =
        ByteArray(length / 2).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val TEXT = "text/plain; charset=utf-8"
        val API_PATH = Regex("^/ex/jira/([^/]+)/rest/api/3/(.+)$")
        val ATTACHMENTS = Regex("^issue/([^/]+)/attachments$")
        val PROJECT_KEY = Regex("^[A-Z][A-Z0-9_]*$")
        val ISSUE_TYPES = setOf("Task", "Bug", "Story")
        val FILENAME = Regex("filename=\"([^\"]*)\"")
        val CONTENT_TYPE = Regex("(?im)^Content-Type:\\s*(.+)$")
    }
}

/**
 * The self-signed certificate for both HTTPS hosts, made with the JDK's keytool when missing. The
 * stubs build makes it too, so that client JVMs find their trust store before the stand-in starts.
 */
object StandInCertificate {
    const val PASSWORD = "changeit"

    @JvmStatic
    fun main(args: Array<String>) = ensure(File(args[0]))

    fun ensure(keyStore: File) {
        if (keyStore.isFile) return
        keyStore.absoluteFile.parentFile.mkdirs()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "atlassian", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=api.atlassian.com",
            "-ext", "SAN=dns:api.atlassian.com,dns:auth.atlassian.com",
            "-storetype", "PKCS12", "-keystore", keyStore.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readAllBytes().decodeToString()
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }
}

/** Starts the stand-in in the foreground. Arguments: broker port (8080), token lifetime in seconds (3600). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val lifetime = args.getOrNull(1)?.toLong() ?: 3600
    val standIn = AtlassianStandIn(port, lifetime).start()
    println("OAuth broker stand-in: ${standIn.brokerUrl}")
    println("Consent page and Jira Cloud stand-in: https://auth.atlassian.com, https://api.atlassian.com on 127.0.0.1:443")
    println("Tokens live $lifetime s. Stop with Ctrl+C.")
    Thread.currentThread().join()
}
