/*
 * Pairs an issue key with the local files to attach to it.
 */
package dev.talratia.jira

import java.io.File

data class JiraAttachmentPayload(
    val issueKey: String,
    val files: List<File>,
)
