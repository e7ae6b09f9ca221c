/*
 * Checks what JiraOAuthClient refuses, both from the broker and in its own configuration. start
 * builds a client whose transport returns one fixed status and body, calls startAuthorization and
 * keeps only the exception.
 */
package dev.talratia.jira

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JiraOAuthClientTest {
    private fun start(status: Int, body: String) =
        JiraOAuthClient("http://localhost:9", transport = { JiraHttpResponse(status, emptyMap(), body) })
            .startAuthorization("https://acme.atlassian.net").exceptionOrNull()

    @Test
    fun `broker answers that are refused`() {
        // protocolVersion 1 is refused even with a valid URL. Each listed URL differs from the
        // accepted form in one way (a longer host, port 8443, or plain HTTP), and each gets the
        // same message; passing it to assertEquals names the URL on failure.
        val authorize = "https://auth.atlassian.com/authorize?state=1"
        assertEquals(
            "OAuth broker protocol must be version 2",
            start(201, """{"protocolVersion":1,"authorizationUrl":"$authorize"}""")?.message,
        )
        listOf("https://auth.atlassian.com.evil.example/authorize", "https://auth.atlassian.com:8443/authorize", "http://auth.atlassian.com/authorize")
            .forEach {
                val refused = start(201, """{"protocolVersion":2,"authorizationUrl":"$it"}""")
                assertEquals("OAuth broker returned an untrusted authorization URL", refused?.message, it)
            }
        // For error statuses the message field of the body is used, with the newline and the space
        // after it collapsed to one space. An empty 401 body still maps to AUTHENTICATION.
        val error = start(503, """{"message":"maintenance\n window"}""") as JiraException
        assertEquals(JiraErrorKind.SERVICE_UNAVAILABLE to 503, error.kind to error.statusCode)
        assertEquals("Не удалось выполнить Jira OAuth (503). maintenance window", error.message)
        assertEquals(JiraErrorKind.AUTHENTICATION, (start(401, "") as JiraException).kind)
    }

    @Test
    fun `a blank broker URL is not configured and plain HTTP is for localhost only`() {
        // A blank URL doesn't throw at construction; the client reports itself unconfigured and
        // its calls fail inside their Result. A non-local HTTP URL throws at once.
        val blank = JiraOAuthClient(" ")
        assertFalse(blank.isConfigured)
        assertEquals("Jira OAuth broker URL is not configured", blank.refresh("refresh").exceptionOrNull()?.message)
        val insecure = assertThrows<IllegalArgumentException> { JiraOAuthClient("http://broker.example.com") }
        assertEquals("Jira OAuth broker URL must use HTTPS (HTTP is allowed only for localhost)", insecure.message)
    }
}
