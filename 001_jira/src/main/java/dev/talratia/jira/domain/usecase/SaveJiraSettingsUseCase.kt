/*
 * Saves Jira settings after checking them against the stored settings for the same local project.
 * While both stay connected to the same cloud id, the base URL may not change.
 */
package dev.talratia.jira.domain.usecase

import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.repository.JiraSettingsRepository

class SaveJiraSettingsUseCase(
    private val repository: JiraSettingsRepository
) {
    operator fun invoke(settings: JiraSettings) {
        val stored = repository.getSettings(settings.localProjectId)
        val reusesStoredConnection = stored.isConnected &&
            settings.isConnected &&
            stored.cloudId.trim() == settings.cloudId.trim()
        require(!reusesStoredConnection || normalizedBaseUrl(stored) == normalizedBaseUrl(settings)) {
            "Чтобы изменить Jira URL, сначала отключите Jira и подключите новый сайт"
        }
        repository.saveSettings(settings)
    }

    private fun normalizedBaseUrl(settings: JiraSettings): String =
        settings.baseUrl.trim().trimEnd('/').lowercase()
}
