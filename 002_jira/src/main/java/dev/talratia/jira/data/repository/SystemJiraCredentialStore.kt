/*
 * Stores a Jira OAuth token pair and a legacy API token in a per-platform credential store chosen
 * from the OS name: the macOS keychain through the security tool, DPAPI-encrypted files under
 * configDir through PowerShell on Windows, and secret-tool on any other system. Each public method
 * builds or parses a payload and passes it to readSecret, writeSecret or deleteSecret, which
 * dispatch on the platform. All tool launches go through commandRunner. requireSuccess turns a
 * nonzero exit code into a JiraCredentialStoreException, and protectErrors wraps other exceptions
 * the same way.
 */
package dev.talratia.jira.data.repository

import dev.talratia.jira.domain.model.JiraOAuthCredentials
import dev.talratia.jira.domain.repository.JiraCredentialStore
import dev.talratia.jira.domain.repository.JiraCredentialStoreException
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Other osName and commandRunner values select a different platform branch and replace real
 * process launches.
 */
class SystemJiraCredentialStore(
    private val configDir: File,
    private val osName: String = System.getProperty("os.name"),
    private val commandRunner: CommandRunner = ProcessCommandRunner()
) : JiraCredentialStore {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns null when nothing is stored. Malformed JSON, a missing key (getValue throws) or a
     * non-numeric expiresAt all surface as JiraCredentialStoreException through protectErrors.
     */
    override fun readOAuthCredentials(): JiraOAuthCredentials? = protectErrors("прочитать") {
        val payload = readSecret(ACCOUNT, windowsOAuthCredentialFile()) ?: return@protectErrors null
        val root = json.parseToJsonElement(payload).jsonObject
        JiraOAuthCredentials(
            accessToken = root.getValue("accessToken").jsonPrimitive.content,
            refreshToken = root.getValue("refreshToken").jsonPrimitive.content,
            accessTokenExpiresAtEpochSeconds = root.getValue("expiresAt").jsonPrimitive.content.toLong()
        )
    }

    override fun saveOAuthCredentials(credentials: JiraOAuthCredentials) {
        // These checks run outside protectErrors, so blank tokens reach the caller as
        // IllegalArgumentException, not as JiraCredentialStoreException.
        require(credentials.accessToken.isNotBlank()) { "Jira OAuth access token must not be blank" }
        require(credentials.refreshToken.isNotBlank()) { "Jira OAuth refresh token must not be blank" }
        // The key names must match the ones readOAuthCredentials looks up.
        val payload = buildJsonObject {
            put("accessToken", credentials.accessToken)
            put("refreshToken", credentials.refreshToken)
            put("expiresAt", credentials.accessTokenExpiresAtEpochSeconds)
        }.toString()
        protectErrors("сохранить") {
            // The label is used only by secret-tool; the macOS and Windows branches drop it.
            writeSecret(ACCOUNT, "Snapper Jira OAuth session", windowsOAuthCredentialFile(), payload)
        }
    }

    /**
     * Deleting when nothing is stored is not an error on any branch: security exit 44, secret-tool
     * exit 1 and a missing Windows file are all accepted.
     */
    override fun deleteOAuthCredentials() = protectErrors("удалить") {
        deleteSecret(ACCOUNT, windowsOAuthCredentialFile())
    }

    /**
     * The legacy token is stored as raw text, not JSON, under its own account and file.
     */
    override fun saveLegacyApiTokenForMigration(token: String) {
        require(token.isNotBlank()) { "Legacy Jira API token must not be blank" }
        protectErrors("перенести legacy") {
            writeSecret(LEGACY_ACCOUNT, "Snapper legacy Jira API token", windowsLegacyCredentialFile(), token)
        }
    }

    override fun deleteLegacyApiToken() = protectErrors("удалить legacy") {
        deleteSecret(LEGACY_ACCOUNT, windowsLegacyCredentialFile())
    }

    /**
     * Mac is tested before Windows, so a name containing both "mac" and "win" goes to the
     * keychain. Any name matching neither, such as Linux, falls through to secret-tool.
     */
    private fun readSecret(account: String, windowsFile: File): String? = when {
        isMac() -> macRead(account)
        isWindows() -> windowsRead(windowsFile)
        else -> linuxRead(account)
    }

    private fun writeSecret(account: String, label: String, windowsFile: File, secret: String) {
        when {
            isMac() -> macWrite(account, secret)
            isWindows() -> windowsWrite(windowsFile, secret)
            else -> linuxWrite(account, label, secret)
        }
    }

    private fun deleteSecret(account: String, windowsFile: File) {
        when {
            isMac() -> macDelete(account)
            isWindows() -> windowsDelete(windowsFile)
            else -> linuxDelete(account)
        }
    }

    /**
     * This is a case-insensitive substring test, so "Mac OS X" becomes "mac os x" and matches.
     */
    private fun isMac(): Boolean = osName.lowercase().contains("mac")

    /**
     * "Windows 10" becomes "windows 10", which contains "win".
     */
    private fun isWindows(): Boolean = osName.lowercase().contains("win")

    private fun macRead(account: String): String? {
        val result = commandRunner.run(
            listOf(
                "/usr/bin/security",
                "find-generic-password",
                "-a",
                account,
                "-s",
                SERVICE,
                "-w"
            ),
            stdin = null
        )
        // An absent keychain item becomes null instead of an exception.
        if (result.exitCode == MAC_ITEM_NOT_FOUND) {
            return null
        }
        requireSuccess(result)
        // With -w, the password is printed on its own line, so the trailing line break is
        // stripped. A blank stored value reads as null.
        val value = result.stdout.trimEnd('\r', '\n')
        return value.takeIf { it.isNotBlank() }
    }

    private fun macWrite(account: String, secret: String) {
        // -U updates an existing item with the same account and service, so a repeated save
        // overwrites it instead of failing as a duplicate.
        val result = commandRunner.run(
            // The secret is the value of -w: with -w last, security prompts for it twice on stdin
            // and cuts it short, so a token pair would not be stored whole.
            listOf(
                "/usr/bin/security",
                "add-generic-password",
                "-U",
                "-a",
                account,
                "-s",
                SERVICE,
                "-w",
                secret
            ),
            stdin = null
        )
        requireSuccess(result)
    }

    private fun macDelete(account: String) {
        val result = commandRunner.run(
            listOf(
                "/usr/bin/security",
                "delete-generic-password",
                "-a",
                account,
                "-s",
                SERVICE
            ),
            stdin = null
        )
        // A missing item counts as already deleted; any other nonzero code throws.
        if (result.exitCode != MAC_ITEM_NOT_FOUND) {
            requireSuccess(result)
        }
    }

    private fun linuxRead(account: String): String? {
        val result = commandRunner.run(
            listOf("secret-tool", "lookup", "service", SERVICE, "account", account),
            stdin = null
        )
        // secret-tool exits with 1 when no matching item exists
        if (result.exitCode == 1) {
            return null
        }
        requireSuccess(result)
        // The trailing newline is removed as in macRead, and a blank result counts as nothing
        // stored.
        val value = result.stdout.trimEnd('\r', '\n')
        return value.takeIf { it.isNotBlank() }
    }

    private fun linuxWrite(account: String, label: String, secret: String) {
        // The secret goes on stdin, not in the argument list. The service and account attribute
        // pairs are the same ones lookup and clear use to find the item.
        val result = commandRunner.run(
            listOf(
                "secret-tool",
                "store",
                "--label=$label",
                "service",
                SERVICE,
                "account",
                account
            ),
            stdin = secret
        )
        requireSuccess(result)
    }

    private fun linuxDelete(account: String) {
        val result = commandRunner.run(
            listOf("secret-tool", "clear", "service", SERVICE, "account", account),
            stdin = null
        )
        // Exit code 1 is treated like a missing item, matching linuxRead.
        if (result.exitCode != 1) {
            requireSuccess(result)
        }
    }

    // Decrypts the file with DPAPI for the current user and prints the plain text
    private fun windowsRead(file: File): String? {
        // A missing file means nothing is stored, so null is returned without starting PowerShell.
        if (!file.isFile) {
            return null
        }
        val result = commandRunner.run(
            powershell(
                """
                Add-Type -AssemblyName System.Security;
                ${'$'}data=[IO.File]::ReadAllBytes(${'$'}args[0]);
                ${'$'}plain=[Security.Cryptography.ProtectedData]::Unprotect(${'$'}data,${'$'}null,[Security.Cryptography.DataProtectionScope]::CurrentUser);
                [Console]::Out.Write([Text.Encoding]::UTF8.GetString(${'$'}plain));
                """.trimIndent(),
                file.absolutePath
            ),
            stdin = null
        )
        requireSuccess(result)
        // No trimming is needed because the script writes with Console.Out.Write, which adds no
        // newline.
        return result.stdout.takeIf { it.isNotBlank() }
    }

    // Encrypts the secret from stdin with DPAPI for the current user and writes it to the file
    private fun windowsWrite(file: File, secret: String) {
        // This creates configDir and its parents if they are absent, so WriteAllBytes has a
        // directory to write into.
        file.parentFile.mkdirs()
        val result = commandRunner.run(
            powershell(
                """
                Add-Type -AssemblyName System.Security;
                ${'$'}secret=[Console]::In.ReadToEnd();
                ${'$'}plain=[Text.Encoding]::UTF8.GetBytes(${'$'}secret);
                ${'$'}data=[Security.Cryptography.ProtectedData]::Protect(${'$'}plain,${'$'}null,[Security.Cryptography.DataProtectionScope]::CurrentUser);
                [IO.File]::WriteAllBytes(${'$'}args[0],${'$'}data);
                """.trimIndent(),
                file.absolutePath
            ),
            stdin = secret
        )
        requireSuccess(result)
    }

    private fun windowsDelete(file: File) {
        // A missing file counts as deleted. Only a failed delete of an existing file throws.
        if (file.exists() && !file.delete()) {
            throw JiraCredentialStoreException("Не удалось удалить Jira credential из Windows profile")
        }
    }

    /**
     * PowerShell appends the arguments after -Command to the command text instead of filling $args,
     * so $args is taken from the process's own argument list, and the closing # turns that appended
     * text into a comment.
     */
    private fun powershell(script: String, vararg arguments: String): List<String> =
        buildList {
            add("powershell.exe")
            add("-NoLogo")
            add("-NoProfile")
            add("-NonInteractive")
            add("-Command")
            // Select-Object -Last takes as many trailing process arguments as were passed. With
            // one file path the value is -Last 1, so $args[0] is that path.
            add("${'$'}args=@([Environment]::GetCommandLineArgs()|Select-Object -Last ${arguments.size});\n$script\n#")
            addAll(arguments)
        }

    private fun windowsOAuthCredentialFile(): File = File(configDir, "jira-oauth.dpapi")

    private fun windowsLegacyCredentialFile(): File = File(configDir, "jira-token.dpapi")

    private fun requireSuccess(result: CommandResult) {
        if (result.exitCode == 0) {
            return
        }
        // Runs of whitespace collapse to single spaces and the text is cut to 240 characters, so
        // "a\n   b" becomes "a b" and the message stays on one line.
        val safeDetails = result.stderr
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(240)
        throw JiraCredentialStoreException(
            buildString {
                append("Системное хранилище credentials завершилось с кодом ${result.exitCode}")
                // With empty stderr, the message carries only the exit code.
                if (safeDetails.isNotBlank()) {
                    append(": $safeDetails")
                }
            }
        )
    }

    // Wraps any unexpected failure into a JiraCredentialStoreException
    private inline fun <T> protectErrors(action: String, block: () -> T): T = try {
        block()
    } catch (error: JiraCredentialStoreException) {
        // Exceptions already of this type are rethrown unchanged, so messages from requireSuccess
        // and windowsDelete are not wrapped twice.
        throw error
    } catch (error: Exception) {
        // The action text fills the message, and the original exception is kept as the cause.
        // Throwables that are not Exceptions pass through unwrapped.
        throw JiraCredentialStoreException("Не удалось $action Jira OAuth credentials в системном хранилище", error)
    }

    private companion object {
        /**
         * SERVICE is shared by the keychain and secret-tool entries, and the two account names
         * keep OAuth and legacy secrets apart. Windows separates them by file name instead.
         */
        const val SERVICE = "dev.talratia.snapper.jira"
        const val ACCOUNT = "oauth-session"
        const val LEGACY_ACCOUNT = "api-token"
        const val MAC_ITEM_NOT_FOUND = 44
    }
}
