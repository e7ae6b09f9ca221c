/*
 * Carries a finished OAuth connection's site, account and token data.
 */
package dev.talratia.jira

data class JiraOAuthConnection(
    val baseUrl: String,
    val cloudId: String,
    val accountName: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long,
)
