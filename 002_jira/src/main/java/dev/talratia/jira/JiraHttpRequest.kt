/*
 * Describes one HTTP call; the body defaults to null, and send ignores it for GET.
 */
package dev.talratia.jira

import java.net.URI
import java.time.Duration

data class JiraHttpRequest(
    val method: JiraHttpMethod,
    val uri: URI,
    val headers: Map<String, String>,
    val timeout: Duration,
    val body: JiraHttpBody? = null,
)
