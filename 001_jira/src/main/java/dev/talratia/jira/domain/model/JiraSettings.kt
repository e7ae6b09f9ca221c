/*
 * Carries a project's Jira site, OAuth tokens with expiry, target project and issue type, and
 * revision counters.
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
    val localProjectId: String = "workspace",
    val connectionId: String = "",
    val identityRevision: Long = 0,
    val settingsRevision: Long = 0,
) {
    /**
     * Token expiry and account name don't count toward being connected.
     */
    val isConnected: Boolean
        get() = baseUrl.isNotBlank() && cloudId.isNotBlank() && accessToken.isNotBlank() && refreshToken.isNotBlank()
}

/**
 * Every field is blank or zero except the issue type.
 */
val defaultJiraSettings = JiraSettings("", "", "", "", 0, "", "", "Task")
