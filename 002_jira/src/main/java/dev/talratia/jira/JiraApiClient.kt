/*
 * Talks to Jira Cloud's REST API v3 through the Atlassian gateway to check a connection, create an
 * issue and upload attachments. Each public call builds a request with `request`, sends it through
 * the injected transport and checks the status with `requireSuccess`. It then parses the JSON
 * reply, and `execute` turns what is thrown into a `Result` failure holding a `JiraException` of a
 * specific kind. Issue descriptions are turned from plain text into an Atlassian Document Format
 * document. The one `Json` instance is shared by reply parsing and error-detail parsing.
 */
package dev.talratia.jira

import dev.talratia.jira.domain.model.JiraSettings
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.net.URI
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.UUID

/**
 * The transport is injected so requests can be sent by another implementation, and uploads get
 * their own, longer timeout (two minutes against thirty seconds by default).
 */
class JiraApiClient(
    private val transport: JiraHttpTransport,
    private val requestTimeout: Duration = Duration.ofSeconds(30),
    private val attachmentTimeout: Duration = Duration.ofMinutes(2),
) {
    /**
     * Uses `JdkJiraHttpTransport` with both default timeouts.
     */
    constructor() : this(JdkJiraHttpTransport())

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * `/myself` answers with the account that owns the access token, so success proves both the
     * cloudId and the token work.
     */
    fun testConnection(settings: JiraSettings): Result<JiraUser> = execute {
        val response = transport.send(request(settings, JiraHttpMethod.GET, "/rest/api/3/myself", requestTimeout))
        response.requireSuccess("проверить подключение")
        parseUser(response.body)
    }

    fun createIssue(settings: JiraSettings, draft: JiraIssueDraft): Result<JiraIssue> = execute {
        val response = transport.send(
            request(
                settings = settings,
                method = JiraHttpMethod.POST,
                path = "/rest/api/3/issue",
                timeout = requestTimeout,
                contentType = "application/json; charset=utf-8",
                body = JiraHttpBody.Json(buildIssueBody(draft)),
            ),
        )
        response.requireSuccess("создать задачу")
        parseIssue(settings, response.body)
    }

    fun attachFiles(settings: JiraSettings, payload: JiraAttachmentPayload): Result<Unit> = execute {
        // An empty file list succeeds at once and sends no request.
        if (payload.files.isEmpty()) return@execute

        // The boundary must be the same in the Content-Type header and the multipart body, and the
        // random hex suffix makes it unlikely to appear inside file bytes.
        val boundary = "SnapperBoundary${UUID.randomUUID().toString().replace("-", "")}"
        // Jira rejects attachment uploads that lack the `X-Atlassian-Token: no-check` header, so
        // the call sets it.
        val response = transport.send(
            request(
                settings = settings,
                method = JiraHttpMethod.POST,
                path = "/rest/api/3/issue/${payload.issueKey}/attachments",
                timeout = attachmentTimeout,
                contentType = "multipart/form-data; boundary=$boundary",
                headers = mapOf("X-Atlassian-Token" to "no-check"),
                body = JiraHttpBody.Multipart(boundary, payload.files),
            ),
        )
        response.requireSuccess("прикрепить файлы")
    }

    internal fun issueUrl(settings: JiraSettings, issueKey: String): String =
        "${settings.baseUrl.trimEnd('/')}/browse/$issueKey"

    private fun request(
        settings: JiraSettings,
        method: JiraHttpMethod,
        path: String,
        timeout: Duration,
        contentType: String? = null,
        headers: Map<String, String> = emptyMap(),
        body: JiraHttpBody? = null,
    ): JiraHttpRequest {
        // Caller headers are added last, so one with exactly the same name replaces a default.
        val allHeaders = buildMap {
            put("Authorization", "Bearer ${settings.accessToken}")
            put("Accept", "application/json")
            put("User-Agent", "Snapper-Jira-Connector/1")
            contentType?.let { put("Content-Type", it) }
            putAll(headers)
        }
        // Every path is appended to the gateway URL scoped by `settings.cloudId`, so `baseUrl`
        // plays no part in API calls.
        return JiraHttpRequest(
            method = method,
            uri = URI.create("https://api.atlassian.com/ex/jira/${settings.cloudId}$path"),
            headers = allHeaders,
            timeout = timeout,
            body = body,
        )
    }

    private fun buildIssueBody(draft: JiraIssueDraft): String = buildJsonObject {
        put("fields", buildJsonObject {
            put("project", buildJsonObject {
                put("key", JsonPrimitive(draft.projectKey))
            })
            put("summary", JsonPrimitive(draft.summary))
            // Jira API v3 expects the description as a document object, not a plain string.
            put("description", description(draft.description))
            put("issuetype", buildJsonObject {
                put("name", JsonPrimitive(draft.issueType))
            })
        })
    }.toString()

    // Plain text as an Atlassian Document Format doc: blank lines split paragraphs, single newlines become hard breaks.
    private fun description(value: String): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("doc"))
        put("version", JsonPrimitive(1))
        put("content", buildJsonArray {
            // For "a\nb\n\n\nc" this yields two paragraphs: [text a, hardBreak, text b] and [text
            // c]; blank or empty input still yields one paragraph with an empty content array.
            value.trim()
                .split(Regex("""\n\s*\n"""))
                .filter(String::isNotBlank)
                .ifEmpty { listOf("") }
                .forEach { paragraph ->
                    add(buildJsonObject {
                        put("type", JsonPrimitive("paragraph"))
                        put("content", buildJsonArray {
                            // Every line after the first is preceded by a hardBreak, and an empty
                            // line adds only that break, never an empty text node.
                            paragraph.lines().forEachIndexed { index, line ->
                                if (index > 0) add(buildJsonObject { put("type", JsonPrimitive("hardBreak")) })
                                if (line.isNotEmpty()) add(buildJsonObject {
                                    put("type", JsonPrimitive("text"))
                                    put("text", JsonPrimitive(line))
                                })
                            }
                        })
                    })
                }
        })
    }

    /**
     * Both id and key are required, and a reply missing either fails as INVALID_RESPONSE rather
     * than producing a partial issue.
     */
    private fun parseIssue(settings: JiraSettings, body: String): JiraIssue {
        val root = body.decodeJsonObject("Jira вернула некорректный ответ при создании задачи")
        val id = root.string("id") ?: throw invalidResponse("В ответе Jira отсутствует id созданной задачи")
        val key = root.string("key") ?: throw invalidResponse("В ответе Jira отсутствует key созданной задачи")
        return JiraIssue(id = id, key = key, url = issueUrl(settings, key))
    }

    private fun parseUser(body: String): JiraUser {
        val root = body.decodeJsonObject("Jira вернула некорректный ответ при проверке подключения")
        val accountId = root.string("accountId") ?: throw invalidResponse("В ответе Jira отсутствует accountId")
        val displayName = root.string("displayName") ?: throw invalidResponse("В ответе Jira отсутствует displayName")
        // emailAddress is optional and becomes null when it is absent or not a primitive.
        return JiraUser(accountId, displayName, root.string("emailAddress"))
    }

    private fun JiraHttpResponse.requireSuccess(action: String) {
        // Any 2xx passes, and every other status ends in a thrown `JiraException`.
        if (statusCode in 200..299) return

        val kind = when (statusCode) {
            401 -> JiraErrorKind.AUTHENTICATION
            403 -> JiraErrorKind.PERMISSION
            404 -> JiraErrorKind.NOT_FOUND
            409 -> JiraErrorKind.CONFLICT
            413 -> JiraErrorKind.ATTACHMENT_TOO_LARGE
            429 -> JiraErrorKind.RATE_LIMIT
            in 500..599 -> JiraErrorKind.SERVICE_UNAVAILABLE
            400, 422 -> JiraErrorKind.VALIDATION
            else -> JiraErrorKind.UNKNOWN
        }
        // Only the integer-seconds form of Retry-After is read, so "120" gives 120 and the
        // HTTP-date form gives null.
        val retryAfter = firstHeader("Retry-After")?.trim()?.toLongOrNull()
        val suggestion = when (kind) {
            JiraErrorKind.AUTHENTICATION -> "Переподключите Jira в Settings."
            JiraErrorKind.PERMISSION -> "У аккаунта нет нужных прав в проекте или задаче."
            JiraErrorKind.VALIDATION -> "Проверьте project key, issue type и обязательные поля."
            JiraErrorKind.NOT_FOUND -> "Проверьте Jira URL, project key или issue key."
            JiraErrorKind.CONFLICT -> "Состояние задачи изменилось; обновите данные и повторите."
            JiraErrorKind.ATTACHMENT_TOO_LARGE -> "Вложение превышает лимит Jira."
            JiraErrorKind.RATE_LIMIT ->
                retryAfter?.let { "Лимит запросов исчерпан; повторите через $it сек." } ?: "Лимит запросов исчерпан; повторите позже."
            JiraErrorKind.SERVICE_UNAVAILABLE -> "Jira временно недоступна; повторите позже."
            else -> "Запрос отклонён Jira."
        }
        // The message is the action and status, then the suggestion, then any server detail; for
        // example, a 400 on create gives the action text, "(400)", the validation hint and Jira's
        // field errors.
        val detail = parseErrorDetails(body)
        val message = buildString {
            append("Не удалось $action ($statusCode). $suggestion")
            if (detail.isNotBlank()) append(" $detail")
        }
        throw JiraException(kind, message, statusCode, retryAfter)
    }

    private fun parseErrorDetails(body: String): String {
        // A body that is not JSON, or not a JSON object, yields no detail instead of failing the
        // error path itself.
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return ""
        val messages = buildList {
            (root["errorMessages"] as? JsonArray)?.forEach { element -> element.safeString()?.let(::add) }
            (root["errors"] as? JsonObject)?.values?.forEach { element -> element.safeString()?.let(::add) }
        }
        // Messages from errorMessages and from the values of errors are merged, whitespace is
        // collapsed, duplicates are dropped and the result is capped at 500 characters.
        return messages
            .map { it.replace(Regex("""\s+"""), " ").trim() }
            .filter(String::isNotBlank)
            .distinct()
            .joinToString(" ")
            .take(500)
    }

    /**
     * Malformed JSON throws `SerializationException`, and valid JSON that is not an object throws
     * `IllegalArgumentException` from `jsonObject`; both become INVALID_RESPONSE.
     */
    private fun String.decodeJsonObject(message: String): JsonObject =
        try {
            json.parseToJsonElement(this).jsonObject
        } catch (error: SerializationException) {
            throw invalidResponse(message, error)
        } catch (error: IllegalArgumentException) {
            throw invalidResponse(message, error)
        }

    private fun JsonObject.string(name: String): String? = this[name]?.safeString()

    /**
     * Arrays and objects give null instead of throwing, JSON null gives null, and numbers give
     * their text, so 10000 becomes "10000".
     */
    private fun JsonElement.safeString(): String? = runCatching { jsonPrimitive.contentOrNull }.getOrNull()

    private fun invalidResponse(message: String, cause: Throwable? = null): JiraException =
        JiraException(JiraErrorKind.INVALID_RESPONSE, message, cause = cause)

    /**
     * A `JiraException` passes through unchanged, and `HttpTimeoutException` must be caught before
     * `IOException` because it is a subclass, or timeouts would be reported as NETWORK.
     */
    private fun <T> execute(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (error: JiraException) {
            Result.failure(error)
        } catch (error: HttpTimeoutException) {
            Result.failure(JiraException(JiraErrorKind.TIMEOUT, "Jira не ответила вовремя. Проверьте сеть и повторите запрос.", cause = error))
        } catch (error: IOException) {
            Result.failure(JiraException(JiraErrorKind.NETWORK, "Не удалось подключиться к Jira. Проверьте URL, сеть и VPN.", cause = error))
        } catch (error: InterruptedException) {
            // The interrupt flag is restored so callers further up can still see the cancellation.
            Thread.currentThread().interrupt()
            Result.failure(JiraException(JiraErrorKind.CANCELLED, "Запрос к Jira был отменён.", cause = error))
        } catch (error: Exception) {
            // Only Exception subclasses are wrapped as UNKNOWN, so a JVM Error still propagates
            // out of the call.
            Result.failure(JiraException(JiraErrorKind.UNKNOWN, "Неожиданная ошибка Jira connector.", cause = error))
        }
}
