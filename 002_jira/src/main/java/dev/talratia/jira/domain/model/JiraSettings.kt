/*
 * Jira connection and issue-target settings, with a default whose blank fields leave it
 * disconnected.
 */
package dev.talratia.jira.domain.model

data class JiraSettings(
    val baseUrl: String,
    val cloudId: String,
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAtEpochSeconds: Long,
    val accountName: String,
    val projectKey: String,
    val issueType: String,
) {
    /**
     * Needs non-blank URL, cloud id and both tokens; expiry, project and issue type are ignored.
     */
    val isConnected: Boolean
        get() = baseUrl.isNotBlank() && cloudId.isNotBlank() && accessToken.isNotBlank() && refreshToken.isNotBlank()
}

val defaultJiraSettings = JiraSettings(
    baseUrl = "",
    cloudId = "",
    accessToken = "",
    refreshToken = "",
    accessTokenExpiresAtEpochSeconds = 0L,
    accountName = "",
    projectKey = "",
    issueType = "Task",
)
