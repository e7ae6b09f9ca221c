/*
 * Runs Jira OAuth sign-in and keeps stored tokens current. A caller starts authorization through
 * the client, then awaitAuthorization polls until a connection arrives and saves it into the
 * repository settings. freshSettings refreshes tokens near expiry, and disconnect wipes
 * credentials; both are synchronized so they cannot interleave.
 */
package dev.talratia.jira

import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.repository.JiraSettingsRepository
import java.time.Clock
import java.time.Duration

class JiraOAuthService(
    private val client: JiraOAuthClient,
    private val repository: JiraSettingsRepository,
    private val clock: Clock = Clock.systemUTC(),
    private val pollInterval: Duration = Duration.ofSeconds(2),
    private val authorizationTimeout: Duration = Duration.ofMinutes(5),
    private val sleeper: (Long) -> Unit = Thread::sleep,
) {
    fun isConfigured(): Boolean = client.isConfigured

    fun startAuthorization(
        preferredSiteUrl: String,
    ): Result<JiraOAuthAuthorization> = client.startAuthorization(preferredSiteUrl)

    fun awaitAuthorization(
        authorization: JiraOAuthAuthorization,
    ): Result<JiraSettings> = runCatching {
        // The deadline is fixed once: with the defaults, a 2 s interval over 5 minutes allows
        // roughly 150 polls.
        val deadline = clock.instant().plus(authorizationTimeout)
        while (clock.instant().isBefore(deadline)) {
            // A failed poll ends the loop with that failure instead of retrying.
            when (val result = client.pollAuthorization(authorization.sessionId).getOrThrow()) {
                JiraOAuthPollResult.Pending -> sleeper(pollInterval.toMillis())
                is JiraOAuthPollResult.Complete -> return@runCatching saveConnection(result.connection)
            }
        }
        // Reached only if the deadline passes without Complete. An InterruptedException from this
        // block, such as one from the sleeper, gets the thread's interrupt flag restored.
        throw JiraException(
            kind = JiraErrorKind.TIMEOUT,
            message = "Авторизация Jira не завершена за ${authorizationTimeout.toMinutes()} минут",
        )
    }.onFailure { if (it is InterruptedException) Thread.currentThread().interrupt() }

    @Synchronized
    fun freshSettings(settings: JiraSettings): JiraSettings {
        // Connected stored settings win, so a token saved by an earlier refresh replaces the
        // caller's possibly stale copy.
        val current = repository.getSettings().takeIf { it.isConnected } ?: settings
        require(current.isConnected) { "Jira OAuth connection is required" }
        // Example: with expiry 1,000 and now 900, 1,000 > 960, so the token is reused; at 950 it
        // is refreshed.
        if (current.accessTokenExpiresAtEpochSeconds > clock.instant().epochSecond + REFRESH_SKEW_SECONDS) {
            return current
        }

        // Both tokens are replaced and the expiry counts from now; a failed refresh throws before
        // saving.
        val refreshed = client.refresh(current.refreshToken).getOrThrow()
        val updated = current.copy(
            accessToken = refreshed.accessToken,
            refreshToken = refreshed.refreshToken,
            accessTokenExpiresAtEpochSeconds = clock.instant().epochSecond + refreshed.expiresInSeconds,
        )
        repository.saveSettings(updated)
        return updated
    }

    internal fun <T> withFreshSettings(
        settings: JiraSettings,
        block: (JiraSettings) -> T,
    ): T = block(freshSettings(settings))

    /**
     * Clears credentials but keeps baseUrl and other settings. Serialized with freshSettings, so a
     * refresh under way cannot save the tokens back afterwards.
     */
    @Synchronized
    fun disconnect() {
        val current = repository.getSettings()
        repository.saveSettings(
            current.copy(
                cloudId = "",
                accessToken = "",
                refreshToken = "",
                accessTokenExpiresAtEpochSeconds = 0,
                accountName = "",
            ),
        )
    }

    private fun saveConnection(connection: JiraOAuthConnection): JiraSettings {
        // A zero or negative lifetime would store an already-expired token.
        require(connection.expiresInSeconds > 0) { "OAuth broker returned invalid token lifetime" }
        val current = repository.getSettings()
        // Fields outside the connection are kept; the base URL loses surrounding spaces and
        // trailing slashes.
        val updated = current.copy(
            baseUrl = connection.baseUrl.trim().trimEnd('/'),
            cloudId = connection.cloudId.trim(),
            accessToken = connection.accessToken,
            refreshToken = connection.refreshToken,
            accessTokenExpiresAtEpochSeconds = clock.instant().epochSecond + connection.expiresInSeconds,
            accountName = connection.accountName.trim(),
        )
        repository.saveSettings(updated)
        return updated
    }

    private companion object {
        // Tokens expiring within this many seconds are refreshed ahead of time.
        const val REFRESH_SKEW_SECONDS = 60L
    }
}
