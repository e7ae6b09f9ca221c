package dev.talratia.jira

/**
 * Any status is carried as received, error codes included, and a header name may map to several
 * values.
 */
data class JiraHttpResponse(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: String,
) {
    /**
     * Header names are matched without regard to case, since HTTP/2 gives them in lower case.
     */
    fun firstHeader(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}
