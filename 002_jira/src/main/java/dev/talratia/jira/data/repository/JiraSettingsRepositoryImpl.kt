/*
 * Stores Jira settings in two places: non-secret fields go to a properties file, and OAuth tokens
 * go through JiraCredentialStore. getSettings reads the file, moves any plaintext apiToken into
 * the store and rewrites the file without it, then overlays the stored credentials. When there is
 * no file, it overlays them on defaultJiraSettings instead. saveSettings updates or deletes the
 * credentials first, then normalizes the fields and replaces the file through a temporary file and
 * a move. The config directory is created on construction and again before each write, with
 * owner-only POSIX permissions where the file system allows them.
 */
package dev.talratia.jira.data.repository

import dev.talratia.jira.domain.model.JiraOAuthCredentials
import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.model.defaultJiraSettings
import dev.talratia.jira.domain.repository.JiraCredentialStore
import dev.talratia.jira.domain.repository.JiraSettingsRepository
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.util.Properties

/**
 * The default credential store is rooted in the settings file's parent directory, so both defaults
 * follow resolveConfigDir.
 */
class JiraSettingsRepositoryImpl(
    private val settingsFile: File = File(resolveConfigDir(), "jira.properties"),
    private val credentialStore: JiraCredentialStore = SystemJiraCredentialStore(settingsFile.parentFile),
) : JiraSettingsRepository {
    private companion object {
        const val API_TOKEN_KEY = "apiToken"

        /**
         * Matches substrings of the lowercased os.name, checking "mac" before "win": "Mac OS X"
         * gives the macOS path and "Windows 11" gives APPDATA. APPDATA and XDG_CONFIG_HOME are
         * used only when set; otherwise the path falls back under user.home.
         */
        fun resolveConfigDir(): File {
            val home: String = System.getProperty("user.home")
            val os: String = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") -> File(home, "Library/Application Support/Snapper")
                os.contains("win") -> File(System.getenv("APPDATA") ?: File(home, "AppData/Roaming").path, "Snapper")
                else -> File(System.getenv("XDG_CONFIG_HOME") ?: File(home, ".config").path, "snapper")
            }
        }
    }

    /**
     * Creating the directory here makes construction fail with IllegalStateException when it
     * cannot be made.
     */
    init {
        ensureConfigDirectory()
    }

    override fun getSettings(): JiraSettings {
        // Without a file, no migration runs; only stored credentials are merged into the defaults.
        if (!settingsFile.isFile) return withCredentials(defaultJiraSettings, credentialStore.readOAuthCredentials())
        val properties: Properties = loadProperties()
        // orEmpty turns a missing key into "", so an absent or blank token skips migration.
        val legacyPlaintextToken: String = properties.getProperty(API_TOKEN_KEY).orEmpty()
        // Сначала durable-сохранение токена в Credential Store, а затем изменение настроек.
        if (legacyPlaintextToken.isNotBlank()) migrateLegacyToken(properties, legacyPlaintextToken)
        // Credentials are read after the migration, so the result reflects the store's state at
        // that point.
        val credentials: JiraOAuthCredentials? = credentialStore.readOAuthCredentials()
        return JiraSettings(
            baseUrl = properties.getProperty("baseUrl").orEmpty(),
            cloudId = properties.getProperty("cloudId").orEmpty(),
            accessToken = credentials?.accessToken.orEmpty(),
            refreshToken = credentials?.refreshToken.orEmpty(),
            accessTokenExpiresAtEpochSeconds = credentials?.accessTokenExpiresAtEpochSeconds ?: 0L,
            accountName = properties.getProperty("accountName").orEmpty(),
            projectKey = properties.getProperty("projectKey").orEmpty(),
            issueType = properties.getProperty("issueType").orEmpty().takeIf(String::isNotBlank) ?: "Task",
        )
    }

    override fun saveSettings(settings: JiraSettings) {
        // Tokens are tested untrimmed but stored trimmed.
        if (settings.accessToken.isNotBlank() && settings.refreshToken.isNotBlank()) {
            credentialStore.saveOAuthCredentials(
                JiraOAuthCredentials(
                    settings.accessToken.trim(),
                    settings.refreshToken.trim(),
                    settings.accessTokenExpiresAtEpochSeconds,
                ),
            )
            // The legacy token is removed only after the OAuth pair has been saved.
            credentialStore.deleteLegacyApiToken()
        } else {
            // Частичное OAuth-состояние не считается готовым к вызову Jira API.
            credentialStore.deleteOAuthCredentials()
        }

        // The Properties object is built from scratch, so keys from older files such as apiToken
        // or email are never carried over.
        val properties: Properties = Properties().apply {
            // For example, " host/jira// " becomes "host/jira".
            setProperty("baseUrl", settings.baseUrl.trim().trimEnd('/'))
            setProperty("cloudId", settings.cloudId.trim())
            setProperty("accountName", settings.accountName.trim())
            // For example, " abc " is stored as "ABC".
            setProperty("projectKey", settings.projectKey.trim().uppercase())
            setProperty("issueType", settings.issueType.trim().ifBlank { "Task" })
        }
        storePropertiesAtomically(properties)
    }

    /**
     * If saving to the store throws, the file is not rewritten and still holds the token, so the
     * next getSettings retries the migration.
     */
    private fun migrateLegacyToken(properties: Properties, legacyToken: String) {
        credentialStore.saveLegacyApiTokenForMigration(legacyToken)
        properties.remove(API_TOKEN_KEY)
        properties.remove("email")
        storePropertiesAtomically(properties)
    }

    private fun withCredentials(settings: JiraSettings, credentials: JiraOAuthCredentials?): JiraSettings = settings.copy(
        accessToken = credentials?.accessToken.orEmpty(),
        refreshToken = credentials?.refreshToken.orEmpty(),
        accessTokenExpiresAtEpochSeconds = credentials?.accessTokenExpiresAtEpochSeconds ?: 0L,
    )

    /**
     * use closes the stream even when load throws.
     */
    private fun loadProperties(): Properties = Properties().apply {
        FileInputStream(settingsFile).use(::load)
    }

    /**
     * Every write ends with the file owned solely by the user and never holding tokens.
     */
    private fun storePropertiesAtomically(properties: Properties) {
        ensureConfigDirectory()
        // The temporary file sits in the same directory so the move stays on one file system. Its
        // fixed name is reused on every write.
        val temporaryFile: File = File(settingsFile.parentFile, "${settingsFile.name}.tmp")
        FileOutputStream(temporaryFile).use { output ->
            properties.store(output, "Snapper Jira settings; OAuth tokens are stored in the OS credential vault")
            // sync forces the bytes to the device before the rename makes them visible as the
            // settings file.
            output.fd.sync()
        }
        try {
            Files.move(
                temporaryFile.toPath(),
                settingsFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // The fallback still replaces the file, just without the atomic guarantee.
            Files.move(temporaryFile.toPath(), settingsFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // Permissions are applied after the move because FileOutputStream created the file with
        // default permissions.
        setOwnerOnlyPermissions(settingsFile)
    }

    private fun ensureConfigDirectory() {
        val directory: File = settingsFile.parentFile
        // mkdirs also creates missing parents; an error is raised only when creation fails.
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("Unable to create Jira settings directory: ${directory.absolutePath}")
        }
        setOwnerOnlyPermissions(directory)
    }

    private fun setOwnerOnlyPermissions(file: File) {
        // Ошибки (например, на файловых системах без POSIX) игнорируются.
        runCatching {
            // Directories need the execute bit to be traversable; plain files get owner read and
            // write only.
            val permissions: Set<PosixFilePermission> = if (file.isDirectory) {
                setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                )
            } else {
                setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                )
            }
            Files.setPosixFilePermissions(file.toPath(), permissions)
        }
    }
}
