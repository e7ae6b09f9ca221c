package dev.talratia.jira

/**
 * Sends one request and gives the response, whatever its status; I/O failures are thrown.
 */
fun interface JiraHttpTransport {
    /**
     * A fun interface, so a test can pass a lambda as the transport, as JiraOAuthServiceTest does.
     */
    fun send(request: JiraHttpRequest): JiraHttpResponse
}
