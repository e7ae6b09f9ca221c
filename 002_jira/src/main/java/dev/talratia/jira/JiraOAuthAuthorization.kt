/*
 * Holds an OAuth session id together with its authorization URL.
 */
package dev.talratia.jira

import java.net.URI

data class JiraOAuthAuthorization(
    val sessionId: String,
    val authorizationUrl: URI,
)
