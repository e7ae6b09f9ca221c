/*
 * Holds an authorization URL together with the loopback receiver for its callback; closing it
 * closes that receiver.
 */
package dev.talratia.jira

import dev.talratia.jira.domain.model.JiraSettings
import java.net.URI

class JiraOAuthAuthorization internal constructor(val authorizationUrl: URI, internal val receiver: OAuthLoopbackReceiver) : AutoCloseable {
    internal var settingsContext: JiraSettings? = null
    override fun close() {
        receiver.close()
    }
}
