/*
 * Unit tests of JiraOAuthClient and JiraOAuthService that give JiraHttpTransport as a lambda, so
 * every answer is scripted and nothing reaches the network. They check three things. A malformed
 * session id is refused before anything is sent. An authorization URL on another host is refused.
 * Awaiting ends with TIMEOUT after five minutes of a fake clock that only the injected sleeper
 * moves.
 */
package dev.talratia.jira

import dev.talratia.jira.data.repository.JiraSettingsRepositoryImpl
import java.io.File
import java.net.URI
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JiraOAuthServiceTest {
    private fun client(answer: JiraHttpTransport) = JiraOAuthClient("http://localhost:9", answer)

    @Test
    fun `a malformed session id is refused before any request`() {
        // The id contains ../ path steps; the transport fails the test if it is called, which
        // proves the check runs before any request.
        val poll = client { fail("no request may be sent") }.pollAuthorization("../../v1/jira/oauth/token")
        assertEquals("Invalid OAuth session id", poll.exceptionOrNull()?.message)
    }

    @Test
    fun `an authorization URL off auth atlassian com is refused`() {
        // The host begins with auth.atlassian. but is not auth.atlassian.com, so a prefix match on
        // the host would let it through.
        val body = """{"sessionId":"${"s".repeat(20)}","authorizationUrl":"https://auth.atlassian.example/authorize"}"""
        val start = client { JiraHttpResponse(201, emptyMap(), body) }.startAuthorization("https://acme.atlassian.net")
        assertEquals("OAuth broker returned an untrusted authorization URL", start.exceptionOrNull()?.message)
    }

    @Test
    fun `awaiting gives TIMEOUT once the deadline passes`(@TempDir dir: File) {
        var now = Instant.parse("2026-01-01T00:00:00Z")
        val clock = object : Clock() {
            override fun instant() = now
            override fun getZone() = ZoneOffset.UTC
            override fun withZone(zone: ZoneId?) = this
        }
        var polls = 0
        val pending = client { JiraHttpResponse(202, emptyMap(), "").also { polls++ } }
        // The sleeper only moves now forward, so the five-minute wait runs at once and the clock
        // sees exactly the time the service asked to sleep.
        val service = JiraOAuthService(pending, JiraSettingsRepositoryImpl(File(dir, "jira.properties")), clock, sleeper = { now = now.plusMillis(it) })
        val authorization = JiraOAuthAuthorization("s".repeat(20), URI("https://auth.atlassian.com/authorize"))
        val failure = service.awaitAuthorization(authorization).exceptionOrNull() as JiraException
        assertEquals(JiraErrorKind.TIMEOUT, failure.kind)
        assertEquals("Авторизация Jira не завершена за 5 минут", failure.message)
        // 150 polls match one poll every 2 seconds of fake time: 300 s / 2 s = 150.
        assertEquals(150, polls)
    }
}
