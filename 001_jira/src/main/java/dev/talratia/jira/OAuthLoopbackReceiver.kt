/*
 * Runs a short-lived HTTP server on a random loopback port that waits for one form POST carrying
 * an OAuth result, turns it into a JiraOAuthConnection, and hands it to a caller blocked in await.
 * Construction makes a random nonce, works out the broker origin that requests must come from,
 * starts the server on a small thread pool and schedules close after five minutes. Every request
 * goes through receive, which checks the transport details, then the nonce, then parses a
 * base64url JSON payload. The single future is decided by whichever comes first: a success, an
 * error payload, a timeout in await, or close.
 */
package dev.talratia.jira

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class OAuthLoopbackReceiver(
    broker: URI,
) : AutoCloseable {
    /**
     * 32 random bytes, base64url without padding (43 characters); receive requires the same value
     * in the "nonce" form field.
     */
    val nonce: String
    private val origin: String
    private val result = CompletableFuture<JiraOAuthConnection>()
    /**
     * Two daemon threads and an 8-slot queue; AbortPolicy rejects any further requests instead of
     * letting them pile up.
     */
    private val workers = ThreadPoolExecutor(
        2,
        2,
        0,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(8),
        ThreadFactory { Thread(it, "jira-loopback").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )
    private val timer = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "jira-loopback-expiry").apply { isDaemon = true }
    }
    private val server: HttpServer
    val uri: URI

    init {
        nonce = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
        // Default ports are dropped because an Origin header omits them: https with port 443
        // yields no port suffix, while port 8443 yields ":8443".
        val brokerPort = broker.port.takeIf {
            it != -1 && !(it == 443 && broker.scheme == "https") && !(it == 80 && broker.scheme == "http")
        }
        origin = "${broker.scheme.lowercase()}://${broker.host.lowercase()}${brokerPort?.let { ":$it" }.orEmpty()}"
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 8)
        uri = URI.create("http://127.0.0.1:${server.address.port}/oauth/jira/complete")
        server.executor = workers
        server.createContext("/") { receive(it) }
        server.start()
        // If nothing finishes the flow within five minutes, close fails the future with CANCELLED.
        timer.schedule({ close() }, 5, TimeUnit.MINUTES)
    }

    fun await(timeout: Duration): JiraOAuthConnection = try {
        result.get(timeout.toMillis(), TimeUnit.MILLISECONDS)
    } catch (exception: ExecutionException) {
        // A JiraException from an error payload or from close is rethrown unchanged; any other
        // cause becomes AUTHENTICATION.
        throw exception.cause as? JiraException
            ?: JiraException(JiraErrorKind.AUTHENTICATION, "Авторизация Jira не завершена")
    } catch (exception: TimeoutException) {
        throw JiraException(JiraErrorKind.TIMEOUT, "Авторизация Jira не завершена вовремя")
    } finally {
        // Runs after success too; close then leaves an already completed future unchanged.
        close()
    }

    private fun receive(exchange: HttpExchange) {
        try {
            exchange.responseHeaders.set("Cache-Control", "no-store")
            exchange.responseHeaders.set("Referrer-Policy", "no-referrer")
            exchange.responseHeaders.set("Content-Security-Policy", "default-src 'none'; frame-ancestors 'none'")
            // Parameters are stripped, so "application/x-www-form-urlencoded; charset=UTF-8" still
            // matches.
            val contentType = exchange.requestHeaders.getFirst("Content-Type")?.substringBefore(';')?.trim()
            // singleOrNull returns null for a repeated Host or Origin header, and the exact URI
            // comparison rejects any query string.
            val valid = exchange.remoteAddress.address.isLoopbackAddress &&
                exchange.requestMethod == "POST" &&
                exchange.requestURI.toString() == "/oauth/jira/complete" &&
                exchange.requestHeaders["Host"]?.singleOrNull() == uri.rawAuthority &&
                exchange.requestHeaders["Origin"]?.singleOrNull() == origin &&
                contentType == "application/x-www-form-urlencoded"
            if (!valid) {
                respond(exchange, 403, "Invalid local OAuth request")
                return
            }
            // Reading one byte past the limit detects an oversized body; the failed require is
            // caught below and answered with 400.
            val bodyBytes = exchange.requestBody.readNBytes(65537)
            require(bodyBytes.size <= 65536)
            val form = LinkedHashMap<String, String>()
            String(bodyBytes, StandardCharsets.UTF_8).split('&').forEach { pair ->
                val parts = pair.split('=', limit = 2)
                val key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8)
                // Duplicate keys such as "a=1&a=2" are rejected; a pair with no '=' gets an empty
                // value.
                require(key !in form)
                form[key] = URLDecoder.decode(parts.getOrElse(1) { "" }, StandardCharsets.UTF_8)
            }
            val receivedNonce = form["nonce"].orEmpty().toByteArray(StandardCharsets.UTF_8)
            val expectedNonce = nonce.toByteArray(StandardCharsets.UTF_8)
            // isEqual does not stop at the first differing byte; a missing nonce becomes an empty
            // array and fails.
            if (!MessageDigest.isEqual(expectedNonce, receivedNonce)) {
                respond(exchange, 403, "Invalid local OAuth request")
                return
            }
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into a
            // 400.
            val payloadBytes = Base64.getUrlDecoder().decode(form["payload"].orEmpty())
            require(payloadBytes.size <= 32768)
            val payload = Json.parseToJsonElement(payloadBytes.toString(StandardCharsets.UTF_8)).jsonObject
            // Any "error" key ends the flow with an AUTHENTICATION failure instead of a
            // connection.
            if ("error" in payload) {
                synchronized(result) {
                    if (result.isDone) respond(exchange, 409, "Authorization already completed")
                    else {
                        respond(exchange, 200, "Не удалось подключить Jira. Повторите попытку в Snapper.")
                        result.completeExceptionally(
                            JiraException(JiraErrorKind.AUTHENTICATION, "Не удалось подключить Jira. Повторите авторизацию."),
                        )
                    }
                }
                return
            }
            // Accepts only non-blank JSON strings; numbers, null or absent fields throw, which
            // leads to a 400.
            fun value(name: String) = (payload[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                ?.takeIf(String::isNotBlank) ?: throw IllegalArgumentException("Missing OAuth field")
            val connection = JiraOAuthConnection(
                baseUrl = value("siteUrl"),
                cloudId = value("cloudId"),
                accountName = value("accountName"),
                accessToken = value("accessToken"),
                refreshToken = value("refreshToken"),
                expiresInSeconds = checkNotNull(
                    payload["expiresIn"]?.jsonPrimitive?.longOrNull?.takeIf { it > 0 },
                ) { "Invalid expiry" },
            )
            val site = URI.create(connection.baseUrl)
            // The site must be a bare https origin: a path of "/" passes, "/jira" fails.
            require(site.scheme == "https" && !site.host.isNullOrBlank() && site.userInfo == null && site.query == null &&
                site.fragment == null && site.path.orEmpty().trim('/').isEmpty())
            require(connection.cloudId.matches(Regex("[A-Za-z0-9-]{8,100}")))
            // The lock makes the done-check, the response and the completion one step, so a second
            // valid POST gets 409.
            synchronized(result) {
                if (result.isDone) {
                    respond(exchange, 409, "Authorization already completed")
                } else {
                    respond(exchange, 200, "Jira подключена. Можно закрыть вкладку.")
                    result.complete(connection)
                }
            }
        } catch (e: Exception) {
            // runCatching guards against headers that were already sent, where a second respond
            // would throw.
            runCatching { respond(exchange, 400, "Invalid local OAuth response") }
        } finally {
            exchange.close()
        }
    }

    override fun close() {
        // Has no effect on a future that is already complete; stop(0) closes the server without
        // waiting for exchanges to finish.
        result.completeExceptionally(JiraException(JiraErrorKind.CANCELLED, "Jira OAuth был отменён"))
        server.stop(0)
        workers.shutdownNow()
        timer.shutdownNow()
    }

    private fun respond(exchange: HttpExchange, status: Int, message: String) {
        val bytes = message.toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
        // Headers must be sent with the exact body length before any body bytes are written.
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
