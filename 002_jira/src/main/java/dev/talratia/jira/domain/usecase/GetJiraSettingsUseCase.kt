/*
 * Returns the current JiraSettings straight from the repository, adding no logic of its own.
 */
package dev.talratia.jira.domain.usecase

import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.repository.JiraSettingsRepository

class GetJiraSettingsUseCase(
    private val repository: JiraSettingsRepository,
) {
    operator fun invoke(): JiraSettings = repository.getSettings()
}
