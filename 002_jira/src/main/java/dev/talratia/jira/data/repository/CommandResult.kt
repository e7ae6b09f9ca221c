/*
 * Holds one finished command's exit code and decoded output streams.
 */
package dev.talratia.jira.data.repository

data class CommandResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
)
