/*
 * Declares a Koin module that creates each Jira component once as a singleton; services and use
 * cases get their dependencies through get(), which Koin resolves by type when the component is
 * first requested.
 */
package dev.talratia.jira

import dev.talratia.jira.data.repository.JiraSettingsRepositoryImpl
import dev.talratia.jira.domain.repository.JiraSettingsRepository
import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The broker URL is passed only to JiraOAuthClient.
 */
fun jiraModule(oauthBrokerUrl: String = ""): Module = module {
    single<JiraSettingsRepository> { JiraSettingsRepositoryImpl() }
    single { JiraApiClient() }
    single { JiraOAuthClient(oauthBrokerUrl) }
    single { JiraOAuthService(get(), get()) }
    single { JiraIssueService(get(), get()) }
    single { GetJiraSettingsUseCase(get()) }
    single { SaveJiraSettingsUseCase(get()) }
}
