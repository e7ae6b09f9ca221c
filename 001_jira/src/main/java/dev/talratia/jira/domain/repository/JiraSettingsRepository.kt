/*
 * Reads and writes per-project Jira settings, and lets tokens be used only while the stored
 * connection is unchanged. withConnection re-reads the stored settings and passes their current
 * tokens to the block; saveCredentials persists refreshed tokens; connect and disconnect replace
 * or clear them.
 */
package dev.talratia.jira.domain.repository

import dev.talratia.jira.domain.model.JiraOAuthCredentials
import dev.talratia.jira.domain.model.JiraSettings

interface JiraSettingsRepository {
    fun getSettings(): JiraSettings

    /**
     * Throws IllegalArgumentException if the stored settings belong to another local project.
     */
    fun getSettings(projectId: String): JiraSettings =
        getSettings().also { settings -> require(settings.localProjectId == projectId) { "Project changed" } }

    fun saveSettings(settings: JiraSettings)

    fun <T> withConnection(settings: JiraSettings, block: (JiraSettings) -> T): T {
        val current = getSettings(settings.localProjectId)
        // Base URLs match ignoring trailing slashes; tokens themselves aren't compared.
        require(current.isConnected &&
            current.connectionId == settings.connectionId &&
            current.identityRevision == settings.identityRevision &&
            current.cloudId == settings.cloudId &&
            current.baseUrl.trimEnd('/') == settings.baseUrl.trimEnd('/')) {
            "Jira connection changed; reconnect explicitly"
        }
        // The caller's copy may hold stale tokens, so the stored ones replace them.
        return block(settings.copy(
            accessToken = current.accessToken,
            refreshToken = current.refreshToken,
            accessTokenExpiresAtEpochSeconds = current.accessTokenExpiresAtEpochSeconds,
        ))
    }

    fun saveCredentials(settings: JiraSettings, credentials: JiraOAuthCredentials) =
        saveSettings(settings.copy(
            accessToken = credentials.accessToken,
            refreshToken = credentials.refreshToken,
            accessTokenExpiresAtEpochSeconds = credentials.accessTokenExpiresAtEpochSeconds,
        ))

    fun connect(expected: JiraSettings, connected: JiraSettings): JiraSettings {
        saveSettings(connected)
        // Returns the stored value read back, failing if it belongs to a different project than
        // expected.
        return getSettings(expected.localProjectId)
    }

    /**
     * Base URL, project key, issue type and revisions are kept.
     */
    fun disconnect(settings: JiraSettings) = saveSettings(settings.copy(
        cloudId = "",
        accessToken = "",
        refreshToken = "",
        accessTokenExpiresAtEpochSeconds = 0,
        accountName = "",
    ))
}
