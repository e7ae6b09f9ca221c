package dev.talratia.jira

/**
 * A created issue; url is its browse link on the site.
 */
data class JiraIssue(
    val id: String,
    val key: String,
    val url: String,
)
