/*
 * Runs the client side of a Jira OAuth flow through a broker service. startAuthorization opens a
 * loopback receiver, posts its URI and nonce to the broker, and checks the authorization URL the
 * broker returns; awaitAuthorization then waits on that same receiver for the connection. refresh
 * swaps a refresh token for new tokens. Every public call goes through execute, which turns thrown
 * errors into a failed Result with a JiraErrorKind.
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
    private val transport: JiraHttpTransport = JdkJiraHttpTransport(),
    private val timeout: Duration = Duration.ofSeconds(30),
) {
    /**
     * Validated once, at construction, so an unacceptable URL makes the constructor throw. A blank
     * value becomes an empty string, which leaves isConfigured false.
     */
    private val brokerBaseUrl = validateBrokerUrl(brokerBaseUrl)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Holds the receiver from the latest startAuthorization call; each new start closes the
     * previous one before replacing it.
     */
    private var activeReceiver: OAuthLoopbackReceiver? = null

    val isConfigured: Boolean get() = brokerBaseUrl.isNotBlank()

    /**
     * Synchronized so that concurrent starts cannot interleave closing and replacing
     * activeReceiver.
     */
    @Synchronized
    fun startAuthorization(preferredSiteUrl: String): Result<JiraOAuthAuthorization> = execute {
        requireConfigured()
        activeReceiver?.close()
        val receiver = OAuthLoopbackReceiver(URI.create(brokerBaseUrl))
        activeReceiver = receiver
        try {
            val body = buildJsonObject {
                // Surrounding whitespace and any trailing slashes are removed before the site URL
                // is sent.
                put("siteUrl", JsonPrimitive(preferredSiteUrl.trim().trimEnd('/')))
                put("loopbackUri", JsonPrimitive(receiver.uri.toString()))
                put("nonce", JsonPrimitive(receiver.nonce))
            }
            val response = transport.send(request(
                JiraHttpMethod.POST,
                "/v2/jira/oauth/sessions",
                body.toString(),
            ))
            requireBrokerSuccess(response, setOf(201))
            val root = parseObject(response.body)
            // The version is read through its string content, so both 2 and "2" in the JSON are
            // accepted; any other value fails with IllegalArgumentException.
            require(requiredLong(root, "protocolVersion") == 2L) {
                "OAuth broker protocol must be version 2"
            }
            val authorizationUrl = URI.create(requiredString(root, "authorizationUrl"))
            // Port -1 means no port was given; together with 443, only the default HTTPS port
            // passes.
            require(authorizationUrl.scheme == "https" &&
                authorizationUrl.host == "auth.atlassian.com" &&
                authorizationUrl.rawPath == "/authorize" &&
                authorizationUrl.port in setOf(-1, 443) &&
                authorizationUrl.userInfo == null &&
                authorizationUrl.fragment == null
            ) {
                "OAuth broker returned an untrusted authorization URL"
            }
            JiraOAuthAuthorization(authorizationUrl, receiver)
        } catch (failure: Throwable) {
            // Closes the receiver on any failure so its loopback listener does not stay open; the
            // rethrown error is then mapped by execute.
            receiver.close()
            throw failure
        }
    }

    /**
     * Makes no broker call and needs no configured URL. The timeout parameter hides the HTTP
     * timeout property and bounds only the wait on the receiver.
     */
    fun awaitAuthorization(authorization: JiraOAuthAuthorization, timeout: Duration): Result<JiraOAuthConnection> =
        execute { authorization.receiver.await(timeout) }

    fun refresh(refreshToken: String): Result<JiraOAuthRefreshedTokens> = execute {
        requireConfigured()
        require(refreshToken.isNotBlank()) { "Jira OAuth refresh token is required" }
        val body = buildJsonObject { put("refreshToken", JsonPrimitive(refreshToken)) }
        val response = transport.send(request(
            JiraHttpMethod.POST,
            "/v2/jira/oauth/token",
            body.toString(),
        ))
        requireBrokerSuccess(response, setOf(200))
        val root = parseObject(response.body)
        // expiresIn must parse as a Long; for example, 3600 and "3600" both give 3600, while 36.5
        // fails.
        JiraOAuthRefreshedTokens(
            accessToken = requiredString(root, "accessToken"),
            refreshToken = requiredString(root, "refreshToken"),
            expiresInSeconds = requiredLong(root, "expiresIn"),
        )
    }

    private fun request(
        method: JiraHttpMethod,
        path: String,
        body: String? = null,
    ) = JiraHttpRequest(
        method = method,
        uri = URI.create("$brokerBaseUrl$path"),
        headers = buildMap {
            put("Accept", "application/json")
            put("User-Agent", "Snapper-Jira-OAuth/1")
            if (body != null) put("Content-Type", "application/json; charset=utf-8")
        },
        timeout = timeout,
        body = body?.let(JiraHttpBody::Json),
    )

    private fun requireConfigured() {
        require(isConfigured) { "Jira OAuth broker URL is not configured" }
    }

    private fun requireBrokerSuccess(response: JiraHttpResponse, expected: Set<Int>) {
        if (response.statusCode in expected) return
        // Error bodies may not be JSON; a parse failure is swallowed so the status code is still
        // reported.
        val root = runCatching { parseObject(response.body) }.getOrNull()
        // Runs of whitespace collapse to one space and the detail is capped at 300 characters.
        val detail = string(root, "message").orEmpty().replace(Regex("\\s+"), " ").take(300)
        // Any unexpected status other than 401 or 403 counts as SERVICE_UNAVAILABLE, even a 200
        // where only 201 is expected.
        val kind = if (response.statusCode == 401 || response.statusCode == 403) {
            JiraErrorKind.AUTHENTICATION
        } else {
            JiraErrorKind.SERVICE_UNAVAILABLE
        }
        throw JiraException(
            kind = kind,
            message = buildString {
                append("Не удалось выполнить Jira OAuth (${response.statusCode}).")
                if (detail.isNotBlank()) append(" $detail")
            },
            statusCode = response.statusCode,
        )
    }

    private fun parseObject(value: String) = runCatching { json.parseToJsonElement(value).jsonObject }
        .getOrElse {
            throw JiraException(
                JiraErrorKind.INVALID_RESPONSE,
                "OAuth broker вернул некорректный ответ",
                cause = it,
            )
        }

    private fun requiredString(root: JsonObject, name: String) =
        string(root, name)?.takeIf(String::isNotBlank)
            ?: throw JiraException(
                JiraErrorKind.INVALID_RESPONSE,
                "OAuth broker не вернул $name",
            )

    private fun requiredLong(root: JsonObject, name: String) =
        string(root, name)?.toLongOrNull()
            ?: throw JiraException(
                JiraErrorKind.INVALID_RESPONSE,
                "OAuth broker не вернул $name",
            )

    /**
     * Yields null for a missing key, JSON null, or a non-primitive value, because the
     * jsonPrimitive exception is caught.
     */
    private fun string(root: JsonObject?, name: String) = runCatching {
        root?.get(name)?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    /**
     * Catch order matters: JiraException passes through unchanged, and HttpTimeoutException must
     * come before its superclass IOException. Any other Exception, such as a failed require, is
     * returned as is; Errors are not caught.
     */
    private fun <T> execute(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (error: JiraException) {
        Result.failure(error)
    } catch (error: HttpTimeoutException) {
        Result.failure(
            JiraException(
                JiraErrorKind.TIMEOUT,
                "OAuth broker не ответил вовремя",
                cause = error,
            )
        )
    } catch (error: IOException) {
        Result.failure(
            JiraException(
                JiraErrorKind.NETWORK,
                "Не удалось подключиться к OAuth broker",
                cause = error,
            )
        )
    } catch (error: InterruptedException) {
        // Restores the interrupt flag that catching InterruptedException cleared, so callers can
        // still see the cancellation.
        Thread.currentThread().interrupt()
        Result.failure(
            JiraException(
                JiraErrorKind.CANCELLED,
                "Jira OAuth был отменён",
                cause = error,
            )
        )
    } catch (error: Exception) {
        Result.failure(error)
    }

    private companion object {
        /** Normalizes the broker base URL; only HTTPS, or HTTP on localhost, is accepted. */
        fun validateBrokerUrl(value: String): String {
            if (value.isBlank()) return ""
            val normalized = value.trim().trimEnd('/')
            val uri = URI.create(normalized)
            // Plain HTTP is allowed only when the host is exactly localhost or 127.0.0.1.
            val localDevelopment = uri.scheme == "http" &&
                (uri.host == "localhost" || uri.host == "127.0.0.1")
            require(
                (uri.scheme == "https" || localDevelopment) &&
                    !uri.host.isNullOrBlank()
            ) {
                "Jira OAuth broker URL must use HTTPS (HTTP is allowed only for localhost)"
            }
            // Credentials, a query or a fragment would end up in every request URI built by
            // appending a path.
            require(uri.userInfo == null && uri.query == null && uri.fragment == null) {
                "Jira OAuth broker URL must not contain credentials, query or fragment"
            }
            return normalized
        }
    }
}
