/*
 * Contract for loading and saving whole JiraSettings objects.
 */
package dev.talratia.jira.domain.repository

import dev.talratia.jira.domain.model.JiraSettings

interface JiraSettingsRepository {
    fun getSettings(): JiraSettings
    fun saveSettings(settings: JiraSettings)
}
