/*
 * Builds a Koin module that registers Jira settings storage, API and OAuth clients, OAuth and
 * issue services, and settings use cases as singletons, each resolved from the others by type.
 */
package dev.talratia.jira

import dev.talratia.jira.data.repository.ProjectJiraSettingsRepository
import dev.talratia.jira.domain.repository.JiraSettingsRepository
import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module

fun jiraModule(
    oauthBrokerUrl: String = "",
    currentProjectId: Scope.() -> String = { "workspace" }
): Module = module {
    single<JiraSettingsRepository> {
        // Inside a definition, this is the resolving Scope; capturing it lets the repository's
        // lambda evaluate currentProjectId against that scope whenever the repository calls it,
        // not once here.
        val scope = this
        ProjectJiraSettingsRepository(currentProjectId = { currentProjectId(scope) })
    }
    single { JiraApiClient() }
    single { JiraOAuthClient(oauthBrokerUrl) }
    single { JiraOAuthService(get<JiraOAuthClient>(), get<JiraSettingsRepository>()) }
    single { JiraIssueService(get<JiraApiClient>(), get<JiraOAuthService>()) }
    single { GetJiraSettingsUseCase(get<JiraSettingsRepository>()) }
    single { SaveJiraSettingsUseCase(get<JiraSettingsRepository>()) }
}
