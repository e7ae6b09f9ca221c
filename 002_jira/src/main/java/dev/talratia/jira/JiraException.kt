/*
 * Runtime exception tagged with an error kind, an optional HTTP status and a retry-after delay.
 */
package dev.talratia.jira

class JiraException(
    val kind: JiraErrorKind,
    override val message: String,
    val statusCode: Int? = null,
    val retryAfterSeconds: Long? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
