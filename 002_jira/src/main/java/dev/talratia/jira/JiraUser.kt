/*
 * Holds a Jira account's id, display name and optional email.
 */
package dev.talratia.jira

data class JiraUser(
    val accountId: String,
    val displayName: String,
    val emailAddress: String?,
)
