/*
 * Tells a poller whether OAuth authorization is still pending or complete.
 */
package dev.talratia.jira

sealed interface JiraOAuthPollResult {
    data object Pending : JiraOAuthPollResult
    data class Complete(val connection: JiraOAuthConnection) : JiraOAuthPollResult
}
