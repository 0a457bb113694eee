package com.garbevan.ultimate

/**
 * Global lock that serializes read-modify-write blocks on shared credential state,
 * so two threads cannot silently clobber each other's updates. Run any such block
 * through [withLock].
 */
object CredentialSyncCoordinator {
    /**
     * Private monitor, so no outside code can take this lock and stall every block run through
     * withLock.
     */
    private val lock = Any()

    fun <T> withLock(block: () -> T): T = synchronized(lock) { block() }
}
