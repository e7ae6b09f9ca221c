package dev.talratia.jira.data.repository

/**
 * The keychain through /usr/bin/security. The secret is the value of -w: with -w last, security
 * prompts for it twice on stdin and cuts it short, so a token pair would not be stored whole.
 */
class MacJiraKeychain(
    private val commandRunner: CommandRunner = ProcessCommandRunner(),
) : MacKeychain {
    override fun read(service: String, account: String): String? {
        val result = security(listOf("find-generic-password", "-a", account, "-s", service, "-w"))
        // Checked before requireSuccess, so a missing item reads as null and not as a failure.
        if (result.exitCode == ITEM_NOT_FOUND) return null
        result.requireSuccess()
        // Drops the line end that security prints after the secret. A blank secret is treated the
        // same as no item.
        return result.stdout.trimEnd('\r', '\n').ifBlank { null }
    }

    override fun write(service: String, account: String, secret: String) {
        // -U updates an item that already exists, so saving again does not fail on a duplicate.
        security(listOf("add-generic-password", "-U", "-a", account, "-s", service, "-w", secret))
            .requireSuccess()
    }

    override fun delete(service: String, account: String) {
        val result = security(listOf("delete-generic-password", "-a", account, "-s", service))
        // Exit 44 means nothing was there to delete, which counts as done.
        if (result.exitCode != ITEM_NOT_FOUND) result.requireSuccess()
    }

    /**
     * stdin is always null: the secret goes in arguments only, so security has nothing to prompt
     * for.
     */
    private fun security(arguments: List<String>): CommandResult =
        commandRunner.run(listOf("/usr/bin/security") + arguments, stdin = null)

    private companion object {
        /** Exit status of the security tool when no matching keychain item exists. */
        const val ITEM_NOT_FOUND = 44
    }
}
