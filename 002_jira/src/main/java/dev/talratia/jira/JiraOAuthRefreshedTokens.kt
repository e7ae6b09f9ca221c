/*
 * Holds the new token pair and lifetime returned by a refresh.
 */
package dev.talratia.jira

data class JiraOAuthRefreshedTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long,
)
