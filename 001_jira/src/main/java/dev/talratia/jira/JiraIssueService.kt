/*
 * Validates and normalizes Jira settings and user input, then passes each issue operation to
 * JiraApiClient. Each public method first checks settings with validateSettings, then its own
 * arguments, and builds a trimmed copy. The network calls go through runWithFreshSettings, which
 * gives normalized settings to JiraOAuthService.withFreshSettings and turns any exception into a
 * failed Result. Argument checks run outside that wrapper, so invalid input throws
 * IllegalArgumentException instead of returning a failed Result.
 */
package dev.talratia.jira

import dev.talratia.jira.domain.model.JiraSettings
import java.net.URI

class JiraIssueService(
    private val client: JiraApiClient,
    private val oauthService: JiraOAuthService,
) {
    fun testConnection(settings: JiraSettings): Result<JiraUser> {
        validateSettings(settings)
        return runWithFreshSettings(settings) { client.testConnection(it) }
    }

    fun createIssue(
        settings: JiraSettings,
        draft: JiraIssueDraft,
    ): Result<JiraIssue> {
        validateSettings(settings)
        require(draft.summary.isNotBlank()) { "Summary is required" }
        require(draft.projectKey.isNotBlank()) { "Project key is required" }
        require(draft.issueType.isNotBlank()) { "Issue type is required" }
        // The format is checked on the trimmed, uppercased key, so " abc " passes as "ABC".
        require(PROJECT_KEY.matches(draft.projectKey.trim().uppercase())) { "Project key has invalid format" }
        val normalizedDraft =
            draft.copy(
                projectKey = draft.projectKey.trim().uppercase(),
                summary = draft.summary.trim(),
                description = draft.description.trim(),
                issueType = draft.issueType.trim(),
            )
        return runWithFreshSettings(settings) { current -> client.createIssue(current, normalizedDraft) }
    }

    fun attachFiles(
        settings: JiraSettings,
        payload: JiraAttachmentPayload,
    ): Result<Unit> {
        validateSettings(settings)
        require(payload.issueKey.isNotBlank()) { "Issue key is required" }
        require(payload.files.isNotEmpty()) { "Choose at least one file" }
        val normalizedPayload =
            payload.copy(
                issueKey = payload.issueKey.trim().uppercase(),
            )
        // The key is uppercased before the check, so "proj-12" becomes "PROJ-12" and matches.
        require(ISSUE_KEY.matches(normalizedPayload.issueKey)) { "Issue key has invalid format" }
        require(normalizedPayload.files.size <= MAX_ATTACHMENTS) { "Choose at most $MAX_ATTACHMENTS attachments" }
        // Runs before the size sum, so the byte total below is taken over existing, readable
        // regular files only.
        require(normalizedPayload.files.all { it.exists() && it.isFile && it.canRead() }) {
            "All attachments must exist and be readable"
        }
        // The limit is 100 × 1,048,576 = 104,857,600 bytes across all files together, and the
        // message shows it as 100.
        require(normalizedPayload.files.sumOf { it.length() } <= MAX_TOTAL_ATTACHMENT_BYTES) {
            "Attachments exceed the ${MAX_TOTAL_ATTACHMENT_BYTES / MEBIBYTE} MiB safety limit"
        }
        return runWithFreshSettings(settings) { current -> client.attachFiles(current, normalizedPayload) }
    }

    fun issueUrl(
        settings: JiraSettings,
        issueKey: String,
    ): String {
        validateSettings(settings)
        val normalizedKey = issueKey.trim().uppercase()
        require(ISSUE_KEY.matches(normalizedKey)) { "Issue key has invalid format" }
        // Unlike the other public methods, this one does no token refresh. It builds the URL from
        // normalized settings, so trailing slashes are already stripped from the base URL.
        return client.issueUrl(normalized(settings), normalizedKey)
    }

    private fun validateSettings(settings: JiraSettings) {
        require(settings.baseUrl.isNotBlank()) { "Jira URL is required" }
        require(settings.cloudId.isNotBlank()) { "Jira cloudId is required" }
        require(settings.accessToken.isNotBlank()) { "Jira OAuth connection is required" }
        // The cloudId is matched without trimming, so a value with a leading space fails here even
        // though normalized would trim it.
        require(CLOUD_ID.matches(settings.cloudId)) { "Jira cloudId has invalid format" }
        // URI.create throws on malformed input. runCatching turns that into null, so the require
        // below reports it with its own message.
        val uri = runCatching { URI.create(settings.baseUrl.trim()) }.getOrNull()
        require(
            uri != null &&
                uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null,
        ) { "Jira URL must be a valid HTTPS site URL without query or credentials" }
    }

    /**
     * Strips every trailing slash from the base URL, uppercases the project key and falls back to
     * "Task" when the issue type is blank.
     */
    private fun normalized(settings: JiraSettings): JiraSettings =
        settings.copy(
            baseUrl = settings.baseUrl.trim().trimEnd('/'),
            cloudId = settings.cloudId.trim(),
            accessToken = settings.accessToken.trim(),
            refreshToken = settings.refreshToken.trim(),
            accountName = settings.accountName.trim(),
            projectKey = settings.projectKey.trim().uppercase(),
            issueType = settings.issueType.trim().ifBlank { "Task" },
        )

    // Runs the block with refreshed OAuth settings; any failure, including the block's own, becomes a failed Result.
    private fun <T> runWithFreshSettings(
        settings: JiraSettings,
        block: (JiraSettings) -> Result<T>,
    ): Result<T> =
        runCatching {
            // getOrThrow rethrows the block's failure so that withFreshSettings sees it as an
            // exception, and the outer runCatching turns it back into a failed Result.
            oauthService.withFreshSettings(normalized(settings)) { current -> block(current).getOrThrow() }
        }

    private companion object {
        val PROJECT_KEY = Regex("^[A-Z][A-Z0-9_]{0,49}$")
        /**
         * The number after the dash must start with 1–9, so "ABC-0" and "ABC-012" are rejected.
         */
        val ISSUE_KEY = Regex("^[A-Z][A-Z0-9_]{0,49}-[1-9][0-9]*$")
        val CLOUD_ID = Regex("^[A-Za-z0-9-]{8,100}$")
        const val MAX_ATTACHMENTS = 10
        const val MEBIBYTE = 1024L * 1024L
        const val MAX_TOTAL_ATTACHMENT_BYTES = 100L * MEBIBYTE
    }
}
