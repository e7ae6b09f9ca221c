/*
 * Drives OAuthLoopbackReceiver with raw HTTP/1.1 requests over sockets, to check which completion
 * posts it takes and what await then returns. form builds the body as a nonce and a Base64url JSON
 * payload. post allows one header at a time to be wrong and reads the status from the first
 * response line. close after each test shuts the receiver.
 */
package dev.talratia.jira

import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.time.Duration
import java.util.Base64
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OAuthLoopbackReceiverTest {
    private val receiver = OAuthLoopbackReceiver(URI("http://127.0.0.1:8080"))
    private val fields = mapOf(
        "siteUrl" to "https://acme.atlassian.net",
        "cloudId" to "0b5e1c2d-aaaa",
        "accountName" to "Ann",
        "accessToken" to "access",
        "refreshToken" to "refresh",
    )

    @AfterEach
    fun close() = receiver.close()

    /**
     * Numbers stay JSON numbers and everything else becomes a string, so expiresIn arrives as 3600
     * and not "3600". The nonce is URL-encoded, and the payload is used as the URL-safe encoder
     * gives it.
     */
    private fun form(payload: Map<String, Any> = fields + ("expiresIn" to 3600), nonce: String = receiver.nonce): String {
        val json = buildJsonObject {
            payload.forEach { (name, value) -> put(name, if (value is Number) JsonPrimitive(value) else JsonPrimitive("$value")) }
        }
        val encoded = Base64.getUrlEncoder().encodeToString(json.toString().toByteArray())
        return "nonce=${URLEncoder.encode(nonce, Charsets.UTF_8)}&payload=$encoded"
    }

    /** Sends one raw request, so that every header can be chosen, and gives the status. */
    private fun post(
        body: String = form(),
        method: String = "POST",
        path: String = "/oauth/jira/complete",
        host: String = receiver.uri.rawAuthority,
        origin: String = "http://127.0.0.1:8080",
        type: String = "application/x-www-form-urlencoded",
    ): Int = Socket("127.0.0.1", receiver.uri.port).use { socket ->
        val bytes = body.toByteArray()
        // Content-Length is the byte count of the body, not its character count. Connection: close
        // asks for the exchange to end after one answer.
        val head = "$method $path HTTP/1.1\r\nHost: $host\r\nOrigin: $origin\r\nContent-Type: $type\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        socket.getOutputStream().write(head.toByteArray() + bytes)
        // Reads a status line such as HTTP/1.1 403 Forbidden and takes its second word.
        socket.getInputStream().bufferedReader().readLine().split(' ')[1].toInt()
    }

    @Test
    fun `only a well-formed local completion is taken, once`() {
        // Each request has a correct body and breaks one rule: a foreign Origin, localhost as Host
        // instead of the receiver's own authority, PUT, a query on the path, a non-form content
        // type, or a wrong nonce. All six get 403.
        assertEquals(
            listOf(403, 403, 403, 403, 403, 403),
            listOf(
                post(origin = "https://evil.example"),
                post(host = "localhost:${receiver.uri.port}"),
                post(method = "PUT"),
                post(path = "/oauth/jira/complete?x=1"),
                post(type = "text/plain"),
                post(form(nonce = "guess")),
            ),
        )
        // Well-addressed but malformed forms get 400: a repeated nonce field, an http site URL, or
        // expiresIn 0. None of them uses up the completion, since the next valid post still gets
        // 200, and only a repeat of it gets 409.
        assertEquals(400, post(form() + "&nonce=${receiver.nonce}"))
        assertEquals(400, post(form(fields + ("siteUrl" to "http://acme.atlassian.net") + ("expiresIn" to 3600))))
        assertEquals(400, post(form(fields + ("expiresIn" to 0))))
        assertEquals(200, post())
        assertEquals(409, post())
        // await returns the accepted payload as a JiraOAuthConnection, with expiresIn 3600 passed
        // through.
        val connection = receiver.await(Duration.ofSeconds(5))
        assertEquals(JiraOAuthConnection("https://acme.atlassian.net", "0b5e1c2d-aaaa", "Ann", "access", "refresh", 3600), connection)
    }

    @Test
    fun `an error payload fails the await, and so does no answer in time`() {
        // A payload carrying error is still acknowledged with 200, but it makes await throw
        // AUTHENTICATION. A second receiver that gets no post times out after 50 ms with TIMEOUT,
        // and use closes it.
        assertEquals(200, post(form(mapOf("error" to "access_denied"))))
        assertEquals(JiraErrorKind.AUTHENTICATION, assertThrows<JiraException> { receiver.await(Duration.ofSeconds(5)) }.kind)
        OAuthLoopbackReceiver(URI("http://127.0.0.1:8080")).use {
            assertEquals(JiraErrorKind.TIMEOUT, assertThrows<JiraException> { it.await(Duration.ofMillis(50)) }.kind)
        }
    }
}
