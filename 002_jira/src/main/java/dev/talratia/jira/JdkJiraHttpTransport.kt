/*
 * Sends JiraHttpRequest values through the JDK HttpClient and returns the status, headers and
 * UTF-8 body as a JiraHttpResponse. send copies the URI, timeout and headers onto a builder and
 * picks GET or POST. For POST it turns the body into a publisher: JSON as one string, and
 * multipart as byte-array and file publishers joined in order. The default client never follows
 * redirects, so 3xx responses reach the caller.
 */
package dev.talratia.jira

import java.io.File
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.time.Duration

/**
 * The default client caps connection setup at 10 seconds, while each request's own timeout bounds
 * the wait for its response.
 */
class JdkJiraHttpTransport(
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build(),
) : JiraHttpTransport {
    override fun send(request: JiraHttpRequest): JiraHttpResponse {
        val builder = HttpRequest.newBuilder(request.uri)
            .timeout(request.timeout)
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        when (request.method) {
            JiraHttpMethod.GET -> builder.GET()
            JiraHttpMethod.POST -> builder.POST(toBodyPublisher(request.body))
        }
        // The whole response is read into a string decoded as UTF-8, and exceptions from send,
        // including timeouts and I/O errors, reach the caller unchanged.
        val response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
        return JiraHttpResponse(
            statusCode = response.statusCode(),
            headers = response.headers().map(),
            body = response.body(),
        )
    }

    private fun toBodyPublisher(body: JiraHttpBody?): HttpRequest.BodyPublisher {
        return when (body) {
            null -> HttpRequest.BodyPublishers.noBody()
            is JiraHttpBody.Json -> HttpRequest.BodyPublishers.ofString(body.value, StandardCharsets.UTF_8)
            is JiraHttpBody.Multipart -> multipartPublisher(body.boundary, body.files)
        }
    }

    /**
     * Builds three publishers per file (part header, file bytes, trailing CRLF) plus the closing
     * delimiter, so two files give seven parts and an empty list sends only the closing line.
     */
    private fun multipartPublisher(boundary: String, files: List<File>): HttpRequest.BodyPublisher {
        val parts = buildList {
            for (file in files) {
                add(
                    HttpRequest.BodyPublishers.ofByteArray(
                        buildString {
                            append("--").append(boundary).append("\r\n")
                            append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                                .append(safeAttachmentName(file)).append("\"\r\n")
                            append("Content-Type: ").append(contentType(file)).append("\r\n\r\n")
                        }.toByteArray(StandardCharsets.UTF_8),
                    )
                )
                // The file bytes are read when the request is sent, and ofFile throws if the path
                // does not exist when the body is built.
                add(HttpRequest.BodyPublishers.ofFile(file.toPath()))
                add(HttpRequest.BodyPublishers.ofByteArray("\r\n".toByteArray(StandardCharsets.UTF_8)))
            }
            add(HttpRequest.BodyPublishers.ofByteArray(("--$boundary--\r\n").toByteArray(StandardCharsets.UTF_8)))
        }
        return HttpRequest.BodyPublishers.concat(*parts.toTypedArray())
    }

    // Strips control characters, quotes and path separators so the name is safe inside the header.
    private fun safeAttachmentName(file: File): String =
        file.name.replace(Regex("[\\r\\n\\u0000-\\u001f\\u007f\"\\\\/]"), "_").take(180).trim().ifBlank { "attachment" }

    /**
     * Tries the platform's content-type probe first; if it returns null or throws, falls back on
     * the lowercased extension, so photo.JPG gives image/jpeg.
     */
    private fun contentType(file: File): String =
        runCatching { Files.probeContentType(file.toPath()) }.getOrNull()
            ?: when (file.extension.lowercase()) {
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "webp" -> "image/webp"
                "txt", "md" -> "text/plain; charset=utf-8"
                "json" -> "application/json"
                else -> "application/octet-stream"
            }
}
