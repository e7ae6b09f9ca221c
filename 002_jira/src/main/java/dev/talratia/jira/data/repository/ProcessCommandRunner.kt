/*
 * Runs an external command with an optional stdin payload and a bounded wait. Stdout and stderr
 * are drained on two virtual threads while stdin is written and closed, so full pipe buffers
 * cannot stall the child. On timeout the process is killed, both readers are joined and
 * JiraCredentialStoreException is thrown. Otherwise the exit code and captured UTF-8 text are
 * returned.
 */
package dev.talratia.jira.data.repository

import dev.talratia.jira.domain.repository.JiraCredentialStoreException
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class ProcessCommandRunner(
    private val timeout: Duration = Duration.ofSeconds(30),
) : CommandRunner {
    override fun run(
        command: List<String>,
        stdin: String?,
    ): CommandResult {
        val process: Process = ProcessBuilder(command).start()
        val stdout: AtomicReference<String> = AtomicReference("")
        val stderr: AtomicReference<String> = AtomicReference("")
        val stdoutReader: Thread = Thread.ofVirtual().start {
            stdout.set(process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() })
        }
        val stderrReader: Thread = Thread.ofVirtual().start {
            stderr.set(process.errorStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() })
        }
        // The stream is closed even when stdin is null, signalling end of input to commands that
        // read it.
        process.outputStream.bufferedWriter(StandardCharsets.UTF_8).use { writer ->
            if (stdin != null) writer.write(stdin)
        }
        if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            // Waiting after the kill lets the pipes close so the reader threads can finish before
            // being joined.
            process.waitFor()
            stdoutReader.join()
            stderrReader.join()
            throw JiraCredentialStoreException("Системное хранилище credentials не ответило вовремя")
        }
        // Joining after exit ensures all output written before exit has been read into the
        // references.
        stdoutReader.join()
        stderrReader.join()
        return CommandResult(process.exitValue(), stdout.get(), stderr.get())
    }
}
