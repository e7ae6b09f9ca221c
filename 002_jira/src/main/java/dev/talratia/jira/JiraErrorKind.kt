/*
 * Categories of failure that JiraException carries as its kind.
 */
package dev.talratia.jira

enum class JiraErrorKind {
    AUTHENTICATION,
    PERMISSION,
    VALIDATION,
    NOT_FOUND,
    RATE_LIMIT,
    ATTACHMENT_TOO_LARGE,
    CONFLICT,
    TIMEOUT,
    NETWORK,
    SERVICE_UNAVAILABLE,
    INVALID_RESPONSE,
    CANCELLED,
    UNKNOWN,
}
