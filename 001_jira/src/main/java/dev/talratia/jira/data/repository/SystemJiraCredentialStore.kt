package dev.talratia.jira.data.repository

import dev.talratia.jira.domain.model.JiraOAuthCredentials
import dev.talratia.jira.domain.repository.JiraCredentialStore
import dev.talratia.jira.domain.repository.JiraCredentialStoreException
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Системное хранилище Jira credentials для macOS, Linux и Windows. */
class SystemJiraCredentialStore(
    private val configDir: File,
    private val osName: String = System.getProperty("os.name"),
    private val commandRunner: CommandRunner = ProcessCommandRunner(),
    private val credentialNamespace: String? = null,
    private val macKeychain: MacKeychain = MacJiraKeychain(),
) : JiraCredentialStore {
    init {
        // When a credentialNamespace is given it must be 1 to 100 ASCII letters, digits or
        // hyphens, because it is spliced into both the secret account name and the Windows file
        // name.
        require(credentialNamespace == null || credentialNamespace.matches(Regex("[a-zA-Z0-9-]{1,100}")))
    }

    /**
     * Namespace "work" gives account "oauth-work"; without a namespace ACCOUNT is used, so several
     * namespaced sessions can sit side by side under one SERVICE.
     */
    private val oauthAccount get() = credentialNamespace?.let { "oauth-$it" } ?: ACCOUNT
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns null only when the backend reports nothing stored; a stored value missing any of the
     * three keys, or with an expiresAt that is not a whole number, throws inside protect and
     * surfaces as JiraCredentialStoreException.
     */
    override fun readOAuthCredentials(): JiraOAuthCredentials? = protect("прочитать") {
        val value = readSecret(oauthAccount, windowsOAuthCredentialFile()) ?: return@protect null
        val root = json.parseToJsonElement(value).jsonObject
        JiraOAuthCredentials(
            accessToken = root.getValue("accessToken").jsonPrimitive.content,
            refreshToken = root.getValue("refreshToken").jsonPrimitive.content,
            accessTokenExpiresAtEpochSeconds = root.getValue("expiresAt").jsonPrimitive.content.toLong(),
        )
    }

    override fun saveOAuthCredentials(credentials: JiraOAuthCredentials) {
        // These checks run outside protect, so a blank token escapes as IllegalArgumentException
        // rather than as a store exception.
        require(credentials.accessToken.isNotBlank()) { "Jira OAuth access token must not be blank" }
        require(credentials.refreshToken.isNotBlank()) { "Jira OAuth refresh token must not be blank" }
        // The key names must match the ones readOAuthCredentials looks up; expiresAt is written as
        // a JSON number and read back by parsing its text content with toLong.
        val value = buildJsonObject {
            put("accessToken", credentials.accessToken)
            put("refreshToken", credentials.refreshToken)
            put("expiresAt", credentials.accessTokenExpiresAtEpochSeconds)
        }.toString()
        protect("сохранить") {
            // The label reaches only secret-tool on Linux; the macOS and Windows paths ignore it.
            writeSecret(oauthAccount, "Snapper Jira OAuth session", windowsOAuthCredentialFile(), value)
        }
    }

    override fun deleteOAuthCredentials() = protect("удалить") {
        deleteSecret(oauthAccount, windowsOAuthCredentialFile())
    }

    /**
     * The legacy token uses a fixed account and file, so credentialNamespace has no effect on it.
     */
    override fun saveLegacyApiTokenForMigration(token: String) {
        require(token.isNotBlank()) { "Legacy Jira API token must not be blank" }
        protect("перенести legacy") {
            writeSecret(LEGACY_ACCOUNT, "Snapper legacy Jira API token", windowsLegacyCredentialFile(), token)
        }
    }

    override fun deleteLegacyApiToken() = protect("удалить legacy") {
        deleteSecret(LEGACY_ACCOUNT, windowsLegacyCredentialFile())
    }

    /**
     * macOS is checked before Windows, and any other OS name falls through to secret-tool.
     */
    private fun readSecret(account: String, windowsFile: File): String? = when {
        macOs -> macKeychain.read(SERVICE, account)
        windows -> windowsRead(windowsFile)
        else -> linuxRead(account)
    }

    private fun writeSecret(account: String, label: String, windowsFile: File, secret: String) {
        when {
            macOs -> macKeychain.write(SERVICE, account, secret)
            windows -> windowsWrite(windowsFile, secret)
            else -> linuxWrite(account, label, secret)
        }
    }

    private fun deleteSecret(account: String, windowsFile: File) {
        when {
            macOs -> macKeychain.delete(SERVICE, account)
            windows -> windowsDelete(windowsFile)
            else -> linuxDelete(account)
        }
    }

    /**
     * Re-evaluated on every access by a substring match on os.name; Locale.ROOT keeps the
     * lowercasing independent of the default locale, so "Mac OS X" selects macOs and "Windows 11"
     * selects windows.
     */
    private val macOs get() = osName.lowercase(Locale.ROOT).contains("mac")
    private val windows get() = osName.lowercase(Locale.ROOT).contains("win")

    private fun linuxRead(account: String): String? {
        val result = commandRunner.run(
            command = listOf(
                "secret-tool", "lookup", "service", SERVICE,
                "account", account,
            ),
            stdin = null,
        )
        // Exit code 1 is taken to mean no matching secret and yields null; any other non-zero code
        // is raised by requireSuccess.
        if (result.exitCode == 1) return null
        result.requireSuccess()
        // Trailing CR and LF are stripped, and output that is blank after that counts as nothing
        // stored.
        return result.stdout.trimEnd('\r', '\n').ifBlank { null }
    }

    private fun linuxWrite(account: String, label: String, secret: String) {
        // The secret is fed on stdin and only non-secret attributes go into the argument list.
        commandRunner.run(
            command = listOf(
                "secret-tool", "store", "--label=$label",
                "service", SERVICE,
                "account", account,
            ),
            stdin = secret,
        ).requireSuccess()
    }

    private fun linuxDelete(account: String) {
        val result = commandRunner.run(
            command = listOf(
                "secret-tool", "clear", "service", SERVICE,
                "account", account,
            ),
            stdin = null,
        )
        // Exit code 1 is tolerated here too, so clearing a secret that was never stored does not
        // fail.
        if (result.exitCode != 1) result.requireSuccess()
    }

    // Secret передаётся stdin, а не command-line argument, поэтому не раскрывается
    // в аргументах процесса. DPAPI CurrentUser scope ограничивает расшифровку текущим
    // Windows пользователем. Запись выполняется через temp file + flush + atomic move.
    private fun windowsRead(file: File): String? {
        // A missing file means nothing is stored, and no PowerShell process is started.
        if (!file.isFile) return null
        val result = commandRunner.run(
            command = powershell(
                """
                Add-Type -AssemblyName System.Security;
                ${'$'}data=[IO.File]::ReadAllBytes(${'$'}args[0]);
                ${'$'}plain=[Security.Cryptography.ProtectedData]::Unprotect(${'$'}data,${'$'}null,[Security.Cryptography.DataProtectionScope]::CurrentUser);
                [Console]::Out.Write([Text.Encoding]::UTF8.GetString(${'$'}plain));
                """.trimIndent(),
                file.absolutePath,
            ),
            stdin = null,
        )
        result.requireSuccess()
        // Output is not trimmed because the script writes with Console.Out.Write, which adds no
        // newline.
        return result.stdout.ifBlank { null }
    }

    private fun windowsWrite(file: File, secret: String) {
        Files.createDirectories(file.parentFile.toPath())
        // The temporary file is created in the target's own directory so the later move stays on
        // one filesystem and can be atomic.
        val temporaryFile = Files.createTempFile(file.parentFile.toPath(), ".jira-vault-", ".dpapi")
        try {
            commandRunner.run(
                command = powershell(
                    """
                    Add-Type -AssemblyName System.Security;
                    ${'$'}secret=[Console]::In.ReadToEnd();
                    ${'$'}plain=[Text.Encoding]::UTF8.GetBytes(${'$'}secret);
                    ${'$'}data=[Security.Cryptography.ProtectedData]::Protect(${'$'}plain,${'$'}null,[Security.Cryptography.DataProtectionScope]::CurrentUser);
                    [IO.File]::WriteAllBytes(${'$'}args[0],${'$'}data);
                    """.trimIndent(),
                    temporaryFile.toString(),
                ),
                stdin = secret,
            ).requireSuccess()
            // Forces the encrypted bytes and metadata to disk before the rename, so the file the
            // move exposes already holds its full contents.
            FileChannel.open(temporaryFile, StandardOpenOption.WRITE).use { it.force(true) }
            // Readers see either the old file or the new one; if the filesystem cannot move
            // atomically, Files.move throws and protect wraps the error.
            Files.move(
                temporaryFile,
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the leftover file.
            Files.deleteIfExists(temporaryFile)
        }
    }

    private fun windowsDelete(file: File) {
        // A missing file is not an error; a failed delete raises a store exception that protect
        // rethrows unchanged.
        if (file.exists() && !file.delete()) {
            throw JiraCredentialStoreException("Не удалось удалить Jira credential из Windows profile")
        }
    }

    /**
     * The path is passed as data rather than spliced into the command. PowerShell appends the
     * arguments after -Command to the command text instead of filling $args, so $args is taken from
     * the process's own argument list, and the closing # turns that appended text into a comment.
     */
    private fun powershell(script: String, vararg arguments: String): List<String> = buildList {
        add("powershell.exe")
        add("-NoLogo")
        add("-NoProfile")
        add("-NonInteractive")
        add("-Command")
        // The -Last count equals the number of extra arguments; every caller passes one path, so
        // -Last 1 selects it and the script reads it as $args[0].
        add("${'$'}args=@([Environment]::GetCommandLineArgs()|Select-Object -Last ${arguments.size});\n$script\n#")
        // The arguments become separate process arguments after the -Command text.
        addAll(arguments)
    }

    /**
     * Namespace "work" gives jira-oauth-work.dpapi; without a namespace the file is
     * jira-oauth.dpapi.
     */
    private fun windowsOAuthCredentialFile() =
        File(configDir, credentialNamespace?.let { "jira-oauth-$it.dpapi" } ?: "jira-oauth.dpapi")
    private fun windowsLegacyCredentialFile() = File(configDir, "jira-token.dpapi")

    /**
     * Store exceptions pass through as they are, so messages from requireSuccess and windowsDelete
     * are not wrapped twice; any other Exception, such as a parse, IO or process-start failure,
     * becomes a store exception naming the action, with the original as its cause.
     */
    private inline fun <T> protect(action: String, block: () -> T): T = try {
        block()
    } catch (error: JiraCredentialStoreException) {
        throw error
    } catch (error: Exception) {
        throw JiraCredentialStoreException(
            "Не удалось $action Jira OAuth credentials в системном хранилище",
            error,
        )
    }

    private companion object {
        /**
         * SERVICE together with the account name identifies the entry in the macOS keychain and in
         * secret-tool, so changing either value leaves entries saved earlier unreachable.
         */
        const val SERVICE = "dev.talratia.snapper.jira"
        const val ACCOUNT = "oauth-session"
        const val LEGACY_ACCOUNT = "api-token"
    }
}

internal fun CommandResult.requireSuccess() {
    if (exitCode != 0) {
        // Не включаем stdout в исключение: Windows script может выводить secret.
        val safeDetails = stderr.replace(Regex("""\s+"""), " ").trim().take(240)
        throw JiraCredentialStoreException(buildString {
            append("Системное хранилище credentials завершилось с кодом $exitCode")
            // The detail suffix is appended only when stderr carried some text.
            if (safeDetails.isNotBlank()) append(": $safeDetails")
        })
    }
}
