/*
 * Storage contract for OAuth credentials, plus saving and deleting a legacy API token for
 * migration.
 */
package dev.talratia.jira.domain.repository

import dev.talratia.jira.domain.model.JiraOAuthCredentials

interface JiraCredentialStore {
    fun readOAuthCredentials(): JiraOAuthCredentials?
    fun saveOAuthCredentials(credentials: JiraOAuthCredentials)
    fun deleteOAuthCredentials()
    fun saveLegacyApiTokenForMigration(token: String)
    fun deleteLegacyApiToken()
}
