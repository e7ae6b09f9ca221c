/*
 * Unchecked failure raised by the system credential store, for example when its vault command
 * exits with a non-zero code.
 */
package dev.talratia.jira.domain.repository

class JiraCredentialStoreException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
