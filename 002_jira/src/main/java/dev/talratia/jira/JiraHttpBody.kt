/*
 * A request body is either a JSON string or files sent as multipart under a boundary.
 */
package dev.talratia.jira

import java.io.File

sealed interface JiraHttpBody {
    data class Json(val value: String) : JiraHttpBody
    data class Multipart(
        val boundary: String,
        val files: List<File>,
    ) : JiraHttpBody
}
