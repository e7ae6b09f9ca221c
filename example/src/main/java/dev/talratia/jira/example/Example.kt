/*
 * Runs the desktop app's whole Jira flow from the command line, through the services that
 * jiraModule wires in Koin, and prints one numbered line per step. The OAuth steps must come in
 * order: startAuthorization gives the URL, a plain HttpClient GET of that URL plays the user's
 * browser, and only then can awaitAuthorization return connected settings. Those settings, with
 * the project key and issue type from the arguments, are saved and read back. They are then used
 * to test the connection, create an issue, attach files and build its URL before disconnecting. A
 * failing step exits with status 1 and too few arguments exit with 2.
 */
package dev.talratia.jira.example

import dev.talratia.jira.JiraAttachmentPayload
import dev.talratia.jira.JiraIssueDraft
import dev.talratia.jira.JiraIssueService
import dev.talratia.jira.JiraOAuthService
import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import dev.talratia.jira.jiraModule
import java.io.File
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.system.exitProcess
import org.koin.dsl.koinApplication

/**
 * What the desktop app does with the connector, step by step, through jiraModule and Koin.
 * Arguments: brokerUrl siteUrl projectKey issueType summary paragraph1 paragraph2 file...
 */
fun main(args: Array<String>) {
    // Seven fixed arguments plus at least one file to attach.
    if (args.size < 8) {
        System.err.println("Usage: brokerUrl siteUrl projectKey issueType summary paragraph1 paragraph2 file...")
        exitProcess(2)
    }
    val koin = koinApplication { modules(jiraModule(args[0])) }.koin
    val oauth = koin.get<JiraOAuthService>()
    val issues = koin.get<JiraIssueService>()
    val getSettings = koin.get<GetJiraSettingsUseCase>()
    val saveSettings = koin.get<SaveJiraSettingsUseCase>()

    println("1. configured: ${oauth.isConfigured()}")
    val authorization = step("2. start") { oauth.startAuthorization(args[1]).getOrThrow() }
    println("2. authorization URL: ${authorization.authorizationUrl}")
    val consent = step("3. browser") {
        // The host's part: the user's browser opens the consent page.
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(authorization.authorizationUrl).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
    }
    println("3. browser: ${consent.statusCode()} ${consent.body()}")
    val connected = step("4. connect") { oauth.awaitAuthorization(authorization).getOrThrow() }
    println("4. connected: site ${connected.baseUrl}, account ${connected.accountName}")
    val settings = step("5. settings") {
        // Reading back after the save prints what was actually stored, after any normalising the
        // save does.
        saveSettings(connected.copy(projectKey = args[2], issueType = args[3]))
        getSettings()
    }
    println("5. settings: project ${settings.projectKey}, issue type ${settings.issueType}")
    val user = step("6. test connection") { issues.testConnection(settings).getOrThrow() }
    println("6. user: ${user.displayName} <${user.emailAddress}>")
    val issue = step("7. create issue") {
        // The two paragraphs are joined by a blank line, which is the paragraph break the
        // description carries into the issue.
        val draft = JiraIssueDraft(settings.projectKey, args[4], "${args[5]}\n\n${args[6]}", settings.issueType)
        issues.createIssue(settings, draft).getOrThrow()
    }
    println("7. created: ${issue.key}")
    // Every argument from index 7 on is a file, and the size check above ensures there is at least
    // one.
    val files = args.drop(7).map(::File)
    step("8. attach files") { issues.attachFiles(settings, JiraAttachmentPayload(issue.key, files)).getOrThrow() }
    println("8. attached: ${files.joinToString { it.name }}")
    println("9. issue URL: ${step("9. issue URL") { issues.issueUrl(settings, issue.key) }}")
    // Disconnect comes last, after every call that needs the stored tokens.
    step("10. disconnect") { oauth.disconnect() }
    println("10. disconnected: connected = ${getSettings().isConnected}")
}

/** A failing step prints the code's own message and ends the run with a non-zero status. */
private fun <T> step(name: String, block: () -> T): T = runCatching(block).getOrElse {
    System.err.println("$name failed: ${it.message}")
    exitProcess(1)
}
