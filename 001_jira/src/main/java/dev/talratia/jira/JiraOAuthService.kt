/*
 * Coordinates Jira OAuth sign-in and token upkeep between an OAuth client and a settings
 * repository. Starting authorization tags the returned authorization with the settings it began
 * from. Awaiting it later exchanges it for a connection, which is stored over those same settings.
 * withFreshSettings refreshes an access token that is within a minute of expiry, saves the new
 * credentials and hands the updated settings to a block. Disconnection is handed to the
 * repository.
 */
package dev.talratia.jira

import dev.talratia.jira.domain.model.JiraOAuthCredentials
import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.repository.JiraSettingsRepository
import java.time.Clock
import java.time.Duration

class JiraOAuthService(
    private val client: JiraOAuthClient,
    private val repository: JiraSettingsRepository,
    private val clock: Clock = Clock.systemUTC(),
    private val authorizationTimeout: Duration = Duration.ofMinutes(5),
) {
    fun isConfigured(): Boolean = client.isConfigured

    fun startAuthorization(preferredSiteUrl: String): Result<JiraOAuthAuthorization> {
        return startAuthorization(preferredSiteUrl, repository.getSettings())
    }

    fun startAuthorization(
        preferredSiteUrl: String,
        expected: JiraSettings,
    ): Result<JiraOAuthAuthorization> {
        // The expected settings travel on the authorization object, so a later awaitAuthorization
        // connects against this same snapshot.
        return client.startAuthorization(preferredSiteUrl).onSuccess { authorization ->
            authorization.settingsContext = expected
        }
    }

    fun awaitAuthorization(authorization: JiraOAuthAuthorization): Result<JiraSettings> {
        return runCatching {
            // An authorization that never went through startAuthorization here has no context, so
            // this fails inside runCatching and comes back as a failure Result instead of being
            // thrown.
            val expected = requireNotNull(authorization.settingsContext) {
                "Missing Jira authorization context"
            }
            // use closes the authorization once the wait and save finish, whether they succeed or
            // throw.
            authorization.use {
                val connection = client.awaitAuthorization(it, authorizationTimeout).getOrThrow()
                require(connection.expiresInSeconds > 0) { "OAuth broker returned invalid token lifetime" }
                // Expiry is stored as an absolute epoch second: at now 1000 with a 3600-second
                // lifetime it becomes 4600. The base URL loses surrounding spaces and trailing
                // slashes.
                repository.connect(
                    expected,
                    expected.copy(
                        baseUrl = connection.baseUrl.trim().trimEnd('/'),
                        cloudId = connection.cloudId.trim(),
                        accessToken = connection.accessToken,
                        refreshToken = connection.refreshToken,
                        accessTokenExpiresAtEpochSeconds = clock.instant().epochSecond + connection.expiresInSeconds,
                        accountName = connection.accountName.trim(),
                    ),
                )
            }
        }
    }

    fun freshSettings(settings: JiraSettings): JiraSettings {
        return withFreshSettings(settings) { it }
    }

    internal fun <T> withFreshSettings(
        settings: JiraSettings,
        block: (JiraSettings) -> T,
    ): T {
        return repository.withConnection(settings) { current ->
            require(current.isConnected) { "Jira OAuth connection is required" }
            // The current token is kept only while its expiry is later than now plus the skew. An
            // expiry of 1000 at now 950 fails 1000 > 1010, so it is refreshed.
            val fresh = if (current.accessTokenExpiresAtEpochSeconds > clock.instant().epochSecond + REFRESH_SKEW_SECONDS) {
                current
            } else {
                // The refreshed credentials are saved against the pre-refresh settings before
                // being copied into the settings passed to the block. A failed refresh or a
                // non-positive lifetime is thrown to the caller.
                val refreshed = client.refresh(current.refreshToken).getOrThrow()
                require(refreshed.expiresInSeconds > 0) { "OAuth broker returned invalid token lifetime" }
                JiraOAuthCredentials(
                    accessToken = refreshed.accessToken,
                    refreshToken = refreshed.refreshToken,
                    accessTokenExpiresAtEpochSeconds = clock.instant().epochSecond + refreshed.expiresInSeconds,
                )
                    .also { repository.saveCredentials(current, it) }
                    .let {
                        current.copy(
                            accessToken = it.accessToken,
                            refreshToken = it.refreshToken,
                            accessTokenExpiresAtEpochSeconds = it.accessTokenExpiresAtEpochSeconds,
                        )
                    }
            }
            block(fresh)
        }
    }

    fun disconnect() {
        disconnect(repository.getSettings())
    }

    fun disconnect(settings: JiraSettings) {
        repository.disconnect(settings)
    }

    private companion object {
        // Tokens expiring within this many seconds are refreshed ahead of time.
        const val REFRESH_SKEW_SECONDS = 60L
    }
}
