/*
 * Drives an OAuth broker through a three-step Jira authorization flow: open a session and get an
 * authorization URL, poll that session until it yields a connection with tokens, then later
 * exchange a refresh token for new tokens. Each public method runs inside execute, which turns
 * thrown exceptions into a failed Result. Inside it, requireConfigured is checked first, then
 * request builds a call against the broker base URL, the transport sends it, requireBrokerSuccess
 * checks the status, and requiredString or requiredLong read fields from the JSON body. The
 * session id returned by startAuthorization is the input that pollAuthorization needs.
 */
package dev.talratia.jira

import java.io.IOException
import java.net.URI
import java.net.http.HttpTimeoutException
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class JiraOAuthClient(
    brokerBaseUrl: String,
    private val transport: JiraHttpTransport,
    private val timeout: Duration = Duration.ofSeconds(30)
) {
    constructor(brokerBaseUrl: String) : this(brokerBaseUrl, JdkJiraHttpTransport())

    /**
     * Validated once at construction. Blank input becomes "" and leaves the client unconfigured. A
     * malformed non-blank URL throws from the constructor itself, not inside a Result.
     */
    private val brokerBaseUrl = validateBrokerUrl(brokerBaseUrl)
    private val json = Json { ignoreUnknownKeys = true }

    val isConfigured: Boolean get() = brokerBaseUrl.isNotBlank()

    fun startAuthorization(preferredSiteUrl: String): Result<JiraOAuthAuthorization> = execute {
        requireConfigured()
        val body = buildJsonObject {
            put("siteUrl", JsonPrimitive(preferredSiteUrl.trim().trimEnd('/')))
        }
        val response = transport.send(request(JiraHttpMethod.POST, "/v1/jira/oauth/sessions", body.toString()))
        requireBrokerSuccess(response, setOf(201))
        val root = parseObject(response.body)
        val authorizationUrl = URI.create(requiredString(root, "authorizationUrl"))
        // Only an https URL on this exact host is accepted. Anything else throws
        // IllegalArgumentException, which execute returns unchanged as a failure.
        require(authorizationUrl.scheme == "https" && authorizationUrl.host == "auth.atlassian.com") {
            "OAuth broker returned an untrusted authorization URL"
        }
        JiraOAuthAuthorization(
            sessionId = requiredString(root, "sessionId"),
            authorizationUrl = authorizationUrl
        )
    }

    fun pollAuthorization(sessionId: String): Result<JiraOAuthPollResult> = execute {
        requireConfigured()
        // The id is checked before it is interpolated into the path, so characters such as '/' or
        // '?' cannot change which endpoint is called.
        require(SESSION_ID.matches(sessionId)) { "Invalid OAuth session id" }
        val response = transport.send(request(JiraHttpMethod.GET, "/v1/jira/oauth/sessions/$sessionId"))
        // A 202 means the user has not finished yet. Every other status goes through
        // requireBrokerSuccess, so only 200 reaches parsing and a 404 throws.
        when (response.statusCode) {
            202 -> JiraOAuthPollResult.Pending
            else -> {
                requireBrokerSuccess(response, setOf(200))
                val root = parseObject(response.body)
                JiraOAuthPollResult.Complete(
                    JiraOAuthConnection(
                        baseUrl = requiredString(root, "siteUrl"),
                        cloudId = requiredString(root, "cloudId"),
                        accountName = requiredString(root, "accountName"),
                        accessToken = requiredString(root, "accessToken"),
                        refreshToken = requiredString(root, "refreshToken"),
                        expiresInSeconds = requiredLong(root, "expiresIn")
                    )
                )
            }
        }
    }

    fun refresh(refreshToken: String): Result<JiraOAuthRefreshedTokens> = execute {
        requireConfigured()
        require(refreshToken.isNotBlank()) { "Jira OAuth refresh token is required" }
        val body = buildJsonObject { put("refreshToken", JsonPrimitive(refreshToken)) }
        val response = transport.send(request(JiraHttpMethod.POST, "/v1/jira/oauth/token", body.toString()))
        requireBrokerSuccess(response, setOf(200))
        val root = parseObject(response.body)
        JiraOAuthRefreshedTokens(
            accessToken = requiredString(root, "accessToken"),
            refreshToken = requiredString(root, "refreshToken"),
            expiresInSeconds = requiredLong(root, "expiresIn")
        )
    }

    /**
     * Plain concatenation works because the base URL has no trailing slash, no query and no
     * fragment, so "/v1/..." always joins as a path.
     */
    private fun request(method: JiraHttpMethod, path: String, body: String? = null): JiraHttpRequest {
        return JiraHttpRequest(
            method = method,
            uri = URI.create("$brokerBaseUrl$path"),
            headers = buildMap {
                put("Accept", "application/json")
                put("User-Agent", "Snapper-Jira-OAuth/1")
                if (body != null) put("Content-Type", "application/json; charset=utf-8")
            },
            timeout = timeout,
            body = body?.let { JiraHttpBody.Json(it) }
        )
    }

    private fun requireConfigured() {
        require(isConfigured) { "Jira OAuth broker URL is not configured" }
    }

    /**
     * An error body that is not valid JSON is ignored. Its message has whitespace collapsed to
     * single spaces and is cut to 300 characters. 401 and 403 map to AUTHENTICATION and any other
     * unexpected status to SERVICE_UNAVAILABLE.
     */
    private fun requireBrokerSuccess(response: JiraHttpResponse, expected: Set<Int>) {
        if (response.statusCode in expected) return
        val error = runCatching { parseObject(response.body) }.getOrNull()
        val message = error?.string("message").orEmpty()
            .replace(Regex("\\s+"), " ")
            .take(300)
        val kind = if (response.statusCode == 401 || response.statusCode == 403) {
            JiraErrorKind.AUTHENTICATION
        } else {
            JiraErrorKind.SERVICE_UNAVAILABLE
        }
        throw JiraException(
            kind,
            buildString {
                append("Не удалось выполнить Jira OAuth (${response.statusCode}).")
                if (message.isNotBlank()) append(" $message")
            },
            statusCode = response.statusCode
        )
    }

    /**
     * Any failure, including valid JSON that is an array rather than an object, becomes
     * INVALID_RESPONSE.
     */
    private fun parseObject(value: String): JsonObject = try {
        json.parseToJsonElement(value).jsonObject
    } catch (error: Throwable) {
        throw JiraException(
            JiraErrorKind.INVALID_RESPONSE,
            "OAuth broker вернул некорректный ответ",
            cause = error
        )
    }

    private fun requiredString(root: JsonObject, name: String): String {
        // A JSON null, an empty string and whitespace are all treated as missing.
        return root.string(name).takeIf { !it.isNullOrBlank() }
            ?: throw JiraException(JiraErrorKind.INVALID_RESPONSE, "OAuth broker не вернул $name")
    }

    private fun requiredLong(root: JsonObject, name: String): Long {
        return root.string(name)?.toLongOrNull()
            ?: throw JiraException(JiraErrorKind.INVALID_RESPONSE, "OAuth broker не вернул $name")
    }

    /**
     * jsonPrimitive throws when the field is an object or array, so such a field reads as absent
     * rather than failing the call.
     */
    private fun JsonObject.string(name: String): String? = runCatching {
        get(name)?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    /**
     * HttpTimeoutException extends IOException, so its catch must come first or timeouts would be
     * reported as NETWORK. An interrupt sets the thread flag again before returning CANCELLED.
     * Other exceptions, such as failed require checks, are returned as they are.
     */
    private fun <T> execute(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (error: JiraException) {
        Result.failure(error)
    } catch (error: HttpTimeoutException) {
        Result.failure(JiraException(JiraErrorKind.TIMEOUT, "OAuth broker не ответил вовремя", cause = error))
    } catch (error: IOException) {
        Result.failure(JiraException(JiraErrorKind.NETWORK, "Не удалось подключиться к OAuth broker", cause = error))
    } catch (error: InterruptedException) {
        Thread.currentThread().interrupt()
        Result.failure(JiraException(JiraErrorKind.CANCELLED, "Jira OAuth был отменён", cause = error))
    } catch (error: Exception) {
        Result.failure(error)
    }

    private companion object {
        /**
         * Allows 20 to 200 letters, digits, underscores or hyphens, anchored at both ends.
         */
        val SESSION_ID = Regex("^[A-Za-z0-9_-]{20,200}$")

        fun validateBrokerUrl(value: String): String {
            // Blank input yields "", which isConfigured reports as not configured.
            if (value.isBlank()) return ""
            val normalized = value.trim().trimEnd('/')
            val uri = URI.create(normalized)
            val localDevelopment = uri.scheme == "http" && (uri.host == "localhost" || uri.host == "127.0.0.1")
            require((uri.scheme == "https" || localDevelopment) && !uri.host.isNullOrBlank()) {
                "Jira OAuth broker URL must use HTTPS (HTTP is allowed only for localhost)"
            }
            // A query or fragment would swallow the path later appended by request, so these parts
            // are rejected up front.
            require(uri.userInfo == null && uri.query == null && uri.fragment == null) {
                "Jira OAuth broker URL must not contain credentials, query or fragment"
            }
            return normalized
        }
    }
}
