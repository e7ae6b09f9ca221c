/*
 * The HTTP methods the transport supports, each mapped to one builder call in send.
 */
package dev.talratia.jira

enum class JiraHttpMethod {
    GET,
    POST,
}
