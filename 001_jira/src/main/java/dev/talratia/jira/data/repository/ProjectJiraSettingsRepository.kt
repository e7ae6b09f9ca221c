/*
 * Keeps Jira settings per local project in one properties file at schema version 2, with OAuth
 * tokens held apart in a credential store namespaced by connection id. Each public call runs
 * inside storage.transaction: manifest() reads the file, migrating a legacy file on first read;
 * load() builds one project's settings; revision counters are checked against the caller's copy;
 * then the properties are written back. Connect, disconnect and withConnection first take a lock
 * through withIdentity. Project bindings sit under "project.<base64url id>." keys and point to
 * "connection.<uuid>." entries that hold an active flag, a revision, the site and the tenant.
 */
package dev.talratia.jira.data.repository

import dev.talratia.jira.domain.model.JiraOAuthCredentials
import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.model.defaultJiraSettings
import dev.talratia.jira.domain.repository.JiraCredentialStore
import dev.talratia.jira.domain.repository.JiraSettingsRepository
import java.io.File
import java.net.URI
import java.util.Base64
import java.util.Properties
import java.util.UUID

/**
 * legacyStore is read only while migrating a file that has no schemaVersion; connectionStore
 * builds a separate store for each connection id, so the tokens of two connections never share a
 * namespace.
 */
internal class ProjectJiraSettingsRepository(
    settingsFile: File = File(JiraSettingsRepositoryImpl.resolveConfigDir(), "jira.properties"),
    private val currentProjectId: () -> String = { "workspace" },
    private val legacyStore: JiraCredentialStore = SystemJiraCredentialStore(settingsFile.parentFile),
    private val connectionStore: (String) -> JiraCredentialStore = {
        SystemJiraCredentialStore(settingsFile.parentFile, credentialNamespace = it)
    },
) : JiraSettingsRepository {
    private val storage = JiraSettingsStorage(settingsFile)

    // Resolves the project id on every call; the default "workspace" is the same id that migration
    // gives the legacy settings.
    override fun getSettings(): JiraSettings = getSettings(currentProjectId())

    // Even a read can write, since manifest() migrates and saves a legacy file inside this
    // transaction.
    override fun getSettings(projectId: String): JiraSettings = storage.transaction {
        val properties = manifest()
        load(properties, projectId)
    }

    override fun saveSettings(settings: JiraSettings) {
        storage.transaction {
            val properties = manifest()
            val current = load(properties, settings.localProjectId)
            // Optimistic concurrency: if the caller loaded revision 3 and another save has since
            // stored 4, the check fails and nothing is written.
            check(current.settingsRevision == settings.settingsRevision) {
                "Настройки Jira изменились; откройте их заново"
            }
            check(
                current.connectionId == settings.connectionId &&
                    current.identityRevision == settings.identityRevision,
            ) { "Подключение Jira изменилось; откройте настройки заново" }
            check(!current.isConnected || sameSite(current, settings)) {
                "Чтобы изменить Jira URL, сначала отключите Jira и подключите новый сайт"
            }
            validateSite(settings.baseUrl, allowBlank = true)

            // Only binding fields are written here; tokens carried in settings are ignored, and
            // connectionId is unchanged because the check above forced it to match the stored one.
            val saved = settings.copy(settingsRevision = current.settingsRevision + 1L)
            writeBinding(properties, saved)
            storage.write(properties)
        }
    }

    override fun <T> withConnection(settings: JiraSettings, block: (JiraSettings) -> T): T =
        withIdentity(settings) {
            // The transaction checks that the connection entry is still active and that its
            // revision, normalized URL and cloudId match the caller's copy, then attaches the
            // stored tokens.
            val operationSettings = storage.transaction {
                val properties = manifest()
                check(settings.connectionId.isNotBlank()) { "Подключите Jira через OAuth" }
                val prefix = "connection.${settings.connectionId}."
                check(
                    properties.getProperty("${prefix}active") == "true" &&
                        properties.getProperty("${prefix}revision")
                            ?.toLong() == settings.identityRevision &&
                        properties.getProperty("${prefix}baseUrl") ==
                        normalizedUrl(settings.baseUrl) &&
                        properties.getProperty("${prefix}cloudId") == settings.cloudId,
                ) { "Подключение Jira отключено или изменилось; подключитесь заново" }
                val credentials = connectionStore(settings.connectionId).readOAuthCredentials()
                checkNotNull(credentials) {
                    "OAuth credentials Jira недоступны; подключитесь заново"
                }
                settings.withCredentials(credentials)
            }
            // The block runs after the transaction has returned, so it is outside
            // storage.transaction but still inside the identity lock.
            block(operationSettings)
        }

    override fun saveCredentials(
        settings: JiraSettings,
        credentials: JiraOAuthCredentials,
    ) {
        // Overwrites the tokens only after withConnection has re-checked the connection; neither
        // revision changes.
        withConnection(settings) {
            saveVerifiedCredentials(settings.connectionId, credentials)
        }
    }

    override fun connect(
        expected: JiraSettings,
        connected: JiraSettings,
    ): JiraSettings = withIdentity(expected) {
        storage.transaction {
            val properties = manifest()
            val current = load(properties, expected.localProjectId)
            check(
                current.settingsRevision == expected.settingsRevision &&
                    current.connectionId == expected.connectionId &&
                    current.identityRevision == expected.identityRevision,
            ) { "Настройки Jira изменились во время авторизации; повторите подключение" }
            check(!current.isConnected) { "Сначала отключите текущее подключение Jira" }
            validateSite(connected.baseUrl, allowBlank = false)
            // The tenant id must be 8 to 100 letters, digits or hyphens.
            require(connected.cloudId.matches(Regex("[A-Za-z0-9-]{8,100}"))) {
                "Invalid Jira tenant"
            }
            require(connected.isConnected) { "OAuth broker returned incomplete connection" }

            // A fresh id gives the new connection its own credential namespace, and its
            // identityRevision starts at 1.
            val connectionId = UUID.randomUUID().toString()
            val saved = current.copy(
                baseUrl = normalizedUrl(connected.baseUrl),
                cloudId = connected.cloudId,
                accessToken = connected.accessToken,
                refreshToken = connected.refreshToken,
                accessTokenExpiresAtEpochSeconds =
                    connected.accessTokenExpiresAtEpochSeconds,
                accountName = connected.accountName,
                connectionId = connectionId,
                identityRevision = 1L,
                settingsRevision = current.settingsRevision + 1L,
            )
            // Tokens are stored and read back before the manifest changes; if the read-back fails,
            // the check throws and the file is left as it was.
            saveVerifiedCredentials(connectionId, saved.credentials())
            // The old connection may still be named here while inactive; revoking it clears every
            // project bound to it, this one included, and writeBinding then rebinds this project.
            // For example, current revision 5 is bumped to 6 by the revoke and set to 6 again by
            // writeBinding.
            if (current.connectionId.isNotBlank()) {
                revokeConnection(properties, current.connectionId)
            }
            writeConnection(properties, saved)
            writeBinding(properties, saved)

            // A failed write leaves the manifest without the new connection, so its freshly stored
            // tokens are deleted before the error is rethrown.
            try {
                storage.write(properties)
            } catch (exception: Exception) {
                // Roll back the credentials stored for the new connection.
                runCatching {
                    connectionStore(connectionId).deleteOAuthCredentials()
                }
                throw exception
            }
            saved
        }
    }

    override fun disconnect(settings: JiraSettings) {
        withIdentity(settings) {
            storage.transaction {
                val properties = manifest()
                val current = load(properties, settings.localProjectId)
                check(
                    current.connectionId == settings.connectionId &&
                        current.identityRevision == settings.identityRevision,
                ) { "Подключение Jira изменилось; откройте настройки заново" }
                // With no connection there is nothing to revoke, so the file is not written.
                if (settings.connectionId.isBlank()) return@transaction
                revokeConnection(properties, settings.connectionId)
                // The manifest is written before the tokens are deleted, so a failed write leaves
                // both the connection and its tokens in place.
                storage.write(properties)
                connectionStore(settings.connectionId).deleteOAuthCredentials()
            }
        }
    }

    private fun manifest(): Properties {
        val properties = storage.read()
        val schemaVersion = properties.getProperty("schemaVersion")
        if (schemaVersion != null) {
            // Any version other than "2" is refused rather than read.
            check(schemaVersion == "2") {
                "Unsupported Jira settings version; use a compatible Snapper version"
            }
            return properties
        }

        // No schema version: migrate the legacy single-project settings.
        val legacySettings = JiraSettingsRepositoryImpl(storage.file, legacyStore)
            .getSettings()
        // The legacy settings become the "workspace" binding at revision 1; a new connection id is
        // minted only if they were connected.
        val migrated = legacySettings.copy(
            localProjectId = "workspace",
            connectionId = if (legacySettings.isConnected) {
                UUID.randomUUID().toString()
            } else {
                ""
            },
            identityRevision = if (legacySettings.isConnected) 1L else 0L,
            settingsRevision = 1L,
        )
        val migratedProperties = Properties().apply {
            setProperty("schemaVersion", "2")
            if (migrated.isConnected) {
                // Legacy tokens are copied into the new connection's namespace and verified before
                // the new manifest is written.
                saveVerifiedCredentials(
                    migrated.connectionId,
                    migrated.credentials(),
                )
                writeConnection(this, migrated)
            }
            writeBinding(this, migrated)
        }
        try {
            storage.write(migratedProperties)
        } catch (exception: Exception) {
            // The copied tokens are removed if the new manifest cannot be saved, leaving the
            // legacy store untouched.
            if (migrated.isConnected) {
                runCatching {
                    connectionStore(migrated.connectionId).deleteOAuthCredentials()
                }
            }
            throw exception
        }
        // Legacy tokens are dropped only after the new file exists, and a failure here is ignored.
        runCatching { legacyStore.deleteOAuthCredentials() }
        return migratedProperties
    }

    private fun load(
        properties: Properties,
        projectId: String,
    ): JiraSettings {
        val binding = projectPrefix(projectId)
        // A blank or missing connectionId means the project is unbound, and its baseUrl comes from
        // the binding itself.
        val connectionId = properties.getProperty("${binding}connectionId").orEmpty()
        val defaults = defaultJiraSettings.copy(
            projectKey = properties.getProperty("${binding}projectKey").orEmpty(),
            issueType = properties.getProperty("${binding}issueType") ?: "Task",
            localProjectId = projectId,
            settingsRevision =
                properties.getProperty("${binding}revision")?.toLong() ?: 0L,
        )
        if (connectionId.isBlank()) {
            return defaults.copy(
                baseUrl = properties.getProperty("${binding}baseUrl").orEmpty(),
            )
        }

        val prefix = "connection.$connectionId."
        // A binding that points to a connection with no active key is treated as a corrupt file.
        check(properties.containsKey("${prefix}active")) {
            "Jira connection metadata is missing"
        }
        // An inactive connection keeps its baseUrl but yields blank cloudId, blank accountName and
        // no tokens.
        val active = properties.getProperty("${prefix}active") == "true"
        val loaded = defaults.copy(
            baseUrl = properties.getProperty("${prefix}baseUrl"),
            cloudId = if (active) properties.getProperty("${prefix}cloudId") else "",
            accountName = if (active) properties.getProperty("${prefix}accountName") else "",
            connectionId = connectionId,
            identityRevision = properties.getProperty("${prefix}revision")!!.toLong(),
        )
        if (!active) return loaded
        // Missing tokens turn into empty strings and an expiry of 0 through withCredentials.
        return loaded.withCredentials(
            connectionStore(connectionId).readOAuthCredentials(),
        )
    }

    private fun saveVerifiedCredentials(
        connectionId: String,
        credentials: JiraOAuthCredentials,
    ) {
        val store = connectionStore(connectionId)
        store.saveOAuthCredentials(credentials)
        // The read-back must equal the written value, so a store that silently drops the write
        // fails here.
        check(store.readOAuthCredentials() == credentials) {
            "Не удалось подтвердить запись OAuth в системное хранилище; подключение не изменено"
        }
    }

    private fun revokeConnection(
        properties: Properties,
        connectionId: String,
    ) {
        properties.setProperty("connection.$connectionId.active", "false")
        // Bindings are matched by value. For a key "project.YWI.connectionId" equal to the revoked
        // id, the prefix is "project.YWI.", the id is set to "" and that binding's revision goes
        // from 4 to 5.
        properties.stringPropertyNames()
            .filter {
                it.startsWith("project.") &&
                    it.endsWith(".connectionId") &&
                    properties.getProperty(it) == connectionId
            }
            .forEach { key ->
                val prefix = key.removeSuffix("connectionId")
                properties.setProperty(key, "")
                properties.setProperty(
                    "${prefix}revision",
                    (properties.getProperty("${prefix}revision")!!.toLong() + 1L)
                        .toString(),
                )
            }
    }

    private fun writeBinding(
        properties: Properties,
        settings: JiraSettings,
    ) {
        val prefix = projectPrefix(settings.localProjectId)
        properties.setProperty(
            "${prefix}revision",
            settings.settingsRevision.toString(),
        )
        properties.setProperty("${prefix}connectionId", settings.connectionId)
        properties.setProperty("${prefix}baseUrl", normalizedUrl(settings.baseUrl))
        // The project key is stored trimmed and upper-cased, and a blank issue type falls back to
        // "Task".
        properties.setProperty(
            "${prefix}projectKey",
            settings.projectKey.trim().uppercase(),
        )
        properties.setProperty(
            "${prefix}issueType",
            settings.issueType.trim().ifBlank { "Task" },
        )
    }

    private fun writeConnection(
        properties: Properties,
        settings: JiraSettings,
    ) {
        val prefix = "connection.${settings.connectionId}."
        properties.setProperty(
            "${prefix}revision",
            settings.identityRevision.toString(),
        )
        // Only connect and migration write connection entries, so every new entry starts active.
        properties.setProperty("${prefix}active", "true")
        properties.setProperty("${prefix}baseUrl", normalizedUrl(settings.baseUrl))
        properties.setProperty("${prefix}cloudId", settings.cloudId)
        properties.setProperty("${prefix}accountName", settings.accountName)
    }

    private fun projectPrefix(projectId: String): String {
        // Ids must be 1 to 200 characters; URL-safe Base64 without padding keeps dots and other
        // characters out of the key, so "ab" becomes "project.YWI.".
        require(projectId.isNotBlank() && projectId.length <= 200) {
            "Invalid local project identity"
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val encoded = encoder.encodeToString(projectId.toByteArray(Charsets.UTF_8))
        return "project.$encoded."
    }

    // Locks on the connection, or on the local project when there is none.
    private fun <T> withIdentity(
        settings: JiraSettings,
        block: () -> T,
    ): T {
        val resource = if (settings.connectionId.isBlank()) {
            "project-${settings.localProjectId}"
        } else {
            settings.connectionId
        }
        // The lock name combines storage.file with the resource, so different connections get
        // different lock names.
        return JiraFileLocks.withLock(storage.file, "connection-$resource", block)
    }

    private fun sameSite(
        first: JiraSettings,
        second: JiraSettings,
    ): Boolean =
        normalizedUrl(first.baseUrl) == normalizedUrl(second.baseUrl) &&
            first.cloudId == second.cloudId

    private fun normalizedUrl(url: String): String =
        url.trim().trimEnd('/').lowercase()

    private fun validateSite(
        url: String,
        allowBlank: Boolean,
    ) {
        if (allowBlank && url.isBlank()) return
        // A malformed string makes URI() throw URISyntaxException before the checks run.
        val baseUrl = URI(url)
        val valid = baseUrl.scheme == "https" &&
            !baseUrl.host.isNullOrBlank() &&
            baseUrl.userInfo == null &&
            baseUrl.query == null &&
            baseUrl.fragment == null &&
            (baseUrl.path.isNullOrEmpty() || baseUrl.path == "/")
        require(valid) { "Укажите HTTPS URL сайта Jira" }
    }

    private fun JiraSettings.credentials(): JiraOAuthCredentials =
        JiraOAuthCredentials(
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessTokenExpiresAtEpochSeconds = accessTokenExpiresAtEpochSeconds,
        )

    // A null credentials object clears the tokens to empty strings and sets the expiry to 0.
    private fun JiraSettings.withCredentials(
        credentials: JiraOAuthCredentials?,
    ): JiraSettings = copy(
        accessToken = credentials?.accessToken.orEmpty(),
        refreshToken = credentials?.refreshToken.orEmpty(),
        accessTokenExpiresAtEpochSeconds =
            credentials?.accessTokenExpiresAtEpochSeconds ?: 0L,
    )
}
