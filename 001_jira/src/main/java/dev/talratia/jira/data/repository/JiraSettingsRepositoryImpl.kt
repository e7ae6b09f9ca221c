/*
 * Keeps non-secret Jira settings in a properties file and hands OAuth tokens to a credential
 * store, merging the two on read. getSettings refuses a file that has a schemaVersion key and
 * moves any plaintext legacy apiToken into the store before it returns. saveSettings first writes
 * or deletes the tokens in the store, then rewrites the file through a temp file and a move. It
 * limits POSIX permissions to the owner where the filesystem allows it.
 */
package dev.talratia.jira.data.repository

import dev.talratia.jira.domain.model.JiraOAuthCredentials
import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.model.defaultJiraSettings
import dev.talratia.jira.domain.repository.JiraCredentialStore
import dev.talratia.jira.domain.repository.JiraSettingsRepository
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.util.Properties

class JiraSettingsRepositoryImpl(
    private val settingsFile: File = File(resolveConfigDir(), "jira.properties"),
    private val credentialStore: JiraCredentialStore = SystemJiraCredentialStore(settingsFile.parentFile),
) : JiraSettingsRepository {

    /**
     * Because this runs at construction, building the repository may create the config directory,
     * and it throws if that fails.
     */
    init {
        ensureConfigDirectory()
    }

    override fun getSettings(): JiraSettings {
        // When there is no file yet, the result is the defaults plus whatever tokens the store
        // holds, so stored tokens still appear without a properties file.
        if (!settingsFile.isFile) {
            return defaultJiraSettings.withCredentials(credentialStore.readOAuthCredentials())
        }
        val props = loadProperties()
        // A file with schemaVersion is rejected with IllegalStateException here and in
        // saveSettings, so this code never reads or overwrites it.
        check(props.getProperty("schemaVersion") == null) {
            "Jira settings were migrated; use the current Snapper version"
        }
        // A non-blank apiToken is moved to the store and the file is rewritten without it. The
        // token itself never enters the returned settings.
        props.getProperty(API_TOKEN_KEY).orEmpty().takeIf(String::isNotBlank)?.let {
            migrateLegacyToken(props, it)
        }
        val credentials = credentialStore.readOAuthCredentials()
        // Missing keys become empty strings, a missing expiry becomes 0, and a blank issueType
        // falls back to "Task".
        return JiraSettings(
            baseUrl = props.getProperty("baseUrl").orEmpty(),
            cloudId = props.getProperty("cloudId").orEmpty(),
            accessToken = credentials?.accessToken.orEmpty(),
            refreshToken = credentials?.refreshToken.orEmpty(),
            accessTokenExpiresAtEpochSeconds = credentials?.accessTokenExpiresAtEpochSeconds ?: 0L,
            accountName = props.getProperty("accountName").orEmpty(),
            projectKey = props.getProperty("projectKey").orEmpty(),
            issueType = props.getProperty("issueType").orEmpty().ifBlank { "Task" },
        )
    }

    override fun saveSettings(settings: JiraSettings) {
        check(!settingsFile.isFile || loadProperties().getProperty("schemaVersion") == null) {
            "Jira settings were migrated; use the current Snapper version"
        }
        // Tokens are saved only when both are non-blank. For example, access "abc" with refresh ""
        // deletes the stored OAuth credentials.
        if (settings.accessToken.isNotBlank() && settings.refreshToken.isNotBlank()) {
            credentialStore.saveOAuthCredentials(
                JiraOAuthCredentials(
                    accessToken = settings.accessToken.trim(),
                    refreshToken = settings.refreshToken.trim(),
                    accessTokenExpiresAtEpochSeconds = settings.accessTokenExpiresAtEpochSeconds,
                ),
            )
            credentialStore.deleteLegacyApiToken()
        } else {
            credentialStore.deleteOAuthCredentials()
        }
        // A fresh Properties object means that only the five keys below are written, and any other
        // keys already in the file, such as apiToken or email, are dropped.
        val props = Properties()
        props.setProperty("baseUrl", settings.baseUrl.trim().trimEnd('/'))
        props.setProperty("cloudId", settings.cloudId.trim())
        props.setProperty("accountName", settings.accountName.trim())
        // For example, " ab " is stored as "AB".
        props.setProperty("projectKey", settings.projectKey.trim().uppercase())
        props.setProperty("issueType", settings.issueType.trim().ifBlank { "Task" })
        storePropertiesAtomically(props)
    }

    /**
     * The props passed in still hold the other loaded keys, so only apiToken and email leave the
     * file.
     */
    private fun migrateLegacyToken(props: Properties, rawToken: String) {
        credentialStore.saveLegacyApiTokenForMigration(rawToken)
        props.remove(API_TOKEN_KEY)
        props.remove("email")
        storePropertiesAtomically(props)
    }

    private fun JiraSettings.withCredentials(credentials: JiraOAuthCredentials?): JiraSettings = copy(
        accessToken = credentials?.accessToken.orEmpty(),
        refreshToken = credentials?.refreshToken.orEmpty(),
        accessTokenExpiresAtEpochSeconds = credentials?.accessTokenExpiresAtEpochSeconds ?: 0L,
    )

    private fun loadProperties(): Properties {
        val props = Properties()
        // Properties.load on an InputStream reads ISO-8859-1 with escape sequences.
        settingsFile.inputStream().use { props.load(it) }
        return props
    }

    private fun storePropertiesAtomically(props: Properties) {
        ensureConfigDirectory()
        // The temp file lives in the same directory so the move stays on one filesystem. The fsync
        // before the move means the renamed file already has its content.
        val tmp = File(settingsFile.parentFile, "${settingsFile.name}.tmp")
        tmp.outputStream().use { output ->
            props.store(output, "Snapper Jira settings; OAuth tokens are stored in the OS credential vault")
            output.fd.sync()
        }
        try {
            Files.move(
                tmp.toPath(),
                settingsFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // This fallback still replaces the file, but not atomically.
            Files.move(tmp.toPath(), settingsFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        settingsFile.setOwnerOnlyPermissions()
    }

    private fun ensureConfigDirectory() {
        val directory = settingsFile.parentFile
        // Throws IllegalStateException when the directory is missing and cannot be created.
        if (!directory.exists() && !directory.mkdirs()) error("Unable to create Jira settings directory: ${directory.absolutePath}")
        directory.setOwnerOnlyPermissions()
    }

    private fun File.setOwnerOnlyPermissions() {
        // Failures are swallowed, for example UnsupportedOperationException on filesystems without
        // POSIX attributes, so tightening the permissions is best effort.
        runCatching {
            val permissions = when {
                isDirectory -> setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                )
                else -> setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
            }
            Files.setPosixFilePermissions(toPath(), permissions)
        }
    }

    companion object {
        const val API_TOKEN_KEY = "apiToken"

        /**
         * Resolves the Jira configuration directory for the running OS.
         *
         * macOS   : ~/Library/Application Support/Snapper/
         * Windows : %APPDATA%\Snapper\
         * Linux   : ${XDG_CONFIG_HOME:-~/.config}/snapper/
         */
        fun resolveConfigDir(): File {
            val home = System.getProperty("user.home")
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") ->
                    File(home, "Library/Application Support/Snapper")

                os.contains("win") -> {
                    // If APPDATA is unset, the directory falls back to AppData/Roaming under the
                    // user's home.
                    val appData = System.getenv("APPDATA")
                        ?: File(home, "AppData/Roaming").path
                    File(appData, "Snapper")
                }

                else -> {
                    // Linux / BSD — follow XDG Base Directory Specification
                    val xdgConfig = System.getenv("XDG_CONFIG_HOME")
                        ?: File(home, ".config").path
                    // Only this branch uses the lowercase "snapper" name. Any os.name without
                    // "mac" or "win" lands here.
                    File(xdgConfig, "snapper")
                }
            }
        }
    }
}
