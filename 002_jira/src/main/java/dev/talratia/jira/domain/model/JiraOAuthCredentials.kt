/*
 * OAuth token pair plus access-token expiry in epoch seconds.
 */
package dev.talratia.jira.domain.model

data class JiraOAuthCredentials(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAtEpochSeconds: Long,
)
