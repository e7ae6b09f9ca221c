/*
 * Saves JiraSettings, first rejecting, through require's IllegalArgumentException, a changed site
 * URL on an unchanged connected cloud id.
 */
package dev.talratia.jira.domain.usecase

import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.repository.JiraSettingsRepository

class SaveJiraSettingsUseCase(
    private val repository: JiraSettingsRepository,
) {
    operator fun invoke(settings: JiraSettings) {
        val stored = repository.getSettings()
        // Cloud ids are trimmed; a different cloud id or any disconnected side skips the URL
        // check.
        val reusesStoredConnection = stored.isConnected &&
            settings.isConnected &&
            stored.cloudId.trim() == settings.cloudId.trim()
        // The site URL of an existing connection may not be changed in place
        require(!reusesStoredConnection || normalizedBaseUrl(stored) == normalizedBaseUrl(settings)) {
            "Чтобы изменить Jira URL, сначала отключите Jira и подключите новый сайт"
        }
        repository.saveSettings(settings)
    }

    /**
     * Ignores case, spaces and trailing slashes: " Site/ " becomes "site".
     */
    private fun normalizedBaseUrl(settings: JiraSettings): String =
        settings.baseUrl.trim().trimEnd('/').lowercase()
}
