package dev.talratia.jira.data.repository

/**
 * Abstraction over process execution so credential-store commands can be replaced in tests.
 */
fun interface CommandRunner {
    /** Выполняет команду и передаёт [stdin] в её стандартный ввод. */
    fun run(
        command: List<String>,
        stdin: String?,
    ): CommandResult
}
