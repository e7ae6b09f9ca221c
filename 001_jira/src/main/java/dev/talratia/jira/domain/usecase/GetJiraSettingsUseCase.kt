/*
 * Reads Jira settings from the repository, either for a given project id or through the
 * repository's lookup that takes no argument.
 */
package dev.talratia.jira.domain.usecase

import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.repository.JiraSettingsRepository

class GetJiraSettingsUseCase(
    private val repository: JiraSettingsRepository
) {
    operator fun invoke(projectId: String): JiraSettings =
        repository.getSettings(projectId)

    operator fun invoke(): JiraSettings =
        repository.getSettings()
}
