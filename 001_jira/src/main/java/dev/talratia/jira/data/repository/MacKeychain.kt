package dev.talratia.jira.data.repository

/**
 * Generic passwords of the macOS keychain, by service and account.
 */
interface MacKeychain {
    /** Returns null when no such item exists. */
    fun read(service: String, account: String): String?
    fun write(service: String, account: String, secret: String)
    /** Deleting an absent item is not an error. */
    fun delete(service: String, account: String)
}
