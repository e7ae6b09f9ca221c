/*
 * Checks that JiraIssueService rejects bad input with IllegalArgumentException before anything is
 * sent. The JiraApiClient here has a transport that fails the test on any request, so a check that
 * ran after a request would surface that failure instead of its own message. The settings and
 * draft are otherwise valid, and each case breaks one field.
 */
package dev.talratia.jira

import dev.talratia.jira.domain.model.defaultJiraSettings
import java.io.File
import java.io.RandomAccessFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication

class JiraIssueServiceTest {
    private val oauth = koinApplication { modules(jiraModule("")) }.koin.get<JiraOAuthService>()
    private val service = JiraIssueService(JiraApiClient({ fail("no request may be sent") }), oauth)
    private val settings = defaultJiraSettings.copy(
        baseUrl = "https://acme.atlassian.net",
        cloudId = "0b5e1c2d-aaaa",
        accessToken = "access",
        refreshToken = "refresh",
    )
    private val draft = JiraIssueDraft("ACME", "Summary", "", "Task")

    @Test
    fun `each check answers with its own message before any request`(@TempDir dir: File) {
        val file = File(dir, "a.txt").apply { writeText("a") }
        // setLength makes a sparse file of 100 MiB plus one byte without writing it. Together with
        // the one-byte a.txt, the total exceeds 104,857,600 bytes by two.
        val large = File(dir, "large.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(100L * 1024 * 1024 + 1) } }
        fun attach(vararg files: File) = service.attachFiles(settings, JiraAttachmentPayload("ACME-1", files.toList()))
        val siteMessage = "Jira URL must be a valid HTTPS site URL without query or credentials"
        // A space or a tab counts as a missing summary or issue type. 1abc differs from keys like
        // ACME by its leading digit, and ABC-0 has issue number zero. Eleven copies of one file
        // exceed ten attachments. An http URL, a query and user info each give the same site
        // message, and a cloudId with slashes and dots is refused. Passing the message to
        // assertThrows names the failing case.
        listOf<Pair<String, () -> Any>>(
            "Summary is required" to { service.createIssue(settings, draft.copy(summary = " ")) },
            "Project key is required" to { service.createIssue(settings, draft.copy(projectKey = "")) },
            "Issue type is required" to { service.createIssue(settings, draft.copy(issueType = "\t")) },
            "Project key has invalid format" to { service.createIssue(settings, draft.copy(projectKey = "1abc")) },
            "Issue key has invalid format" to { service.issueUrl(settings, "ABC-0") },
            "Choose at least one file" to { attach() },
            "Choose at most 10 attachments" to { attach(*Array(11) { file }) },
            "All attachments must exist and be readable" to { attach(file, File(dir, "missing.txt")) },
            "Attachments exceed the 100 MiB safety limit" to { attach(file, large) },
            siteMessage to { service.testConnection(settings.copy(baseUrl = "http://acme.atlassian.net")) },
            siteMessage to { service.testConnection(settings.copy(baseUrl = "https://acme.atlassian.net?x=1")) },
            siteMessage to { service.testConnection(settings.copy(baseUrl = "https://me@acme.atlassian.net")) },
            "Jira cloudId has invalid format" to { service.testConnection(settings.copy(cloudId = "tenant/../x")) },
        ).forEach { (message, call) ->
            assertEquals(message, assertThrows<IllegalArgumentException>(message) { call() }.message)
        }
    }
}
