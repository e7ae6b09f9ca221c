/*
 * Checks how JiraApiClient turns failed answers into JiraException, with no network: every case
 * drives testConnection through a lambda JiraHttpTransport that either returns a fixed
 * JiraHttpResponse or throws. failure takes the exception out of the Result, and answer wraps a
 * status, body and headers into such a transport.
 */
package dev.talratia.jira

import dev.talratia.jira.JiraErrorKind.ATTACHMENT_TOO_LARGE
import dev.talratia.jira.JiraErrorKind.AUTHENTICATION
import dev.talratia.jira.JiraErrorKind.CONFLICT
import dev.talratia.jira.JiraErrorKind.INVALID_RESPONSE
import dev.talratia.jira.JiraErrorKind.NETWORK
import dev.talratia.jira.JiraErrorKind.NOT_FOUND
import dev.talratia.jira.JiraErrorKind.PERMISSION
import dev.talratia.jira.JiraErrorKind.RATE_LIMIT
import dev.talratia.jira.JiraErrorKind.SERVICE_UNAVAILABLE
import dev.talratia.jira.JiraErrorKind.TIMEOUT
import dev.talratia.jira.JiraErrorKind.UNKNOWN
import dev.talratia.jira.JiraErrorKind.VALIDATION
import dev.talratia.jira.domain.model.defaultJiraSettings
import java.net.ConnectException
import java.net.http.HttpTimeoutException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JiraApiClientTest {
    private val settings = defaultJiraSettings.copy(baseUrl = "https://acme.atlassian.net", cloudId = "cloud-1234", accessToken = "t")

    /**
     * Casts the exception of the Result, so every case must end in failure; a success would give
     * null and the cast would fail the test.
     */
    private fun failure(transport: JiraHttpTransport) =
        JiraApiClient(transport).testConnection(settings).exceptionOrNull() as JiraException

    private fun answer(status: Int, body: String = "", headers: Map<String, List<String>> = emptyMap()) =
        failure { JiraHttpResponse(status, headers, body) }

    @Test
    fun `error statuses map to kinds, with Retry-After and the details of the body`() {
        // Each status keeps its code and maps to one kind. 500 and 503 share SERVICE_UNAVAILABLE,
        // 400 and 422 share VALIDATION, and 418, which no other entry covers, falls to UNKNOWN.
        mapOf(
            401 to AUTHENTICATION, 403 to PERMISSION, 404 to NOT_FOUND, 409 to CONFLICT, 413 to ATTACHMENT_TOO_LARGE,
            500 to SERVICE_UNAVAILABLE, 503 to SERVICE_UNAVAILABLE, 400 to VALIDATION, 422 to VALIDATION, 418 to UNKNOWN,
        ).forEach { (status, kind) ->
            val error = answer(status)
            assertEquals(kind to status, error.kind to error.statusCode)
        }
        // The header name is lower case and its value is padded, so the lookup must ignore case
        // and trim: " 7 " becomes 7 seconds, and that number also appears in the message.
        val limited = answer(429, headers = mapOf("retry-after" to listOf(" 7 ")))
        assertEquals(RATE_LIMIT to 7L, limited.kind to limited.retryAfterSeconds)
        assertEquals("Не удалось проверить подключение (429). Лимит запросов исчерпан; повторите через 7 сек.", limited.message)
        // errorMessages come before the values of errors, and runs of whitespace collapse to one
        // space. That turns "Project is  archived" into the same text as the value of x, so it
        // appears once, followed by Too long.
        val detailed = answer(400, """{"errorMessages":["Project is  archived"],"errors":{"summary":"Too long","x":"Project is archived"}}""")
        assertEquals(
            "Не удалось проверить подключение (400). Проверьте project key, issue type и обязательные поля. Project is archived Too long",
            detailed.message,
        )
    }

    @Test
    fun `an answer that is not JSON and transport failures have their own kinds`() {
        // A 200 with an HTML body still fails as INVALID_RESPONSE, so success needs a JSON body.
        // Exceptions thrown by the transport map by their class: HttpTimeoutException to TIMEOUT,
        // ConnectException to NETWORK.
        assertEquals(INVALID_RESPONSE, answer(200, "<html>maintenance</html>").kind)
        assertEquals(TIMEOUT, failure { throw HttpTimeoutException("request timed out") }.kind)
        assertEquals(NETWORK, failure { throw ConnectException("Connection refused") }.kind)
    }
}
