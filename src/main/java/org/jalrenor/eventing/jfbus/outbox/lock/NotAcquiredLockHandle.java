package org.jalrenor.eventing.jfbus.outbox.lock;

/**
 * No-op implementation representing a failed lock acquisition.
 * This is a singleton used to indicate that a lock was not acquired.
 */
final class NotAcquiredLockHandle implements LockHandle {

    static final NotAcquiredLockHandle INSTANCE = new NotAcquiredLockHandle();

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private NotAcquiredLockHandle() {
        // Singleton
    }

    @Override
    public boolean isAcquired() {
        // Always false, so code guarded by isAcquired never runs with this handle.
        return false;
    }

    @Override
    public void close() {
        // No-op
    }
}
