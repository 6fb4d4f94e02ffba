package org.jalrenor.eventing.jfbus.outbox.lock;

/**
 * Handle for a distributed lock that implements AutoCloseable for try-with-resources usage.
 * <p>
 * Usage pattern:
 * <pre>{@code
 * try (var lock = distributedLock.lock("my-lock")) {
 *     if (lock.isAcquired()) {
 *         // Critical section - executed by only one pod at a time
 *         doWork();
 *     }
 * }
 * // Lock is automatically released when handle is closed
 * }</pre>
 */
public interface LockHandle extends AutoCloseable {

    /**
     * Whether the lock was successfully acquired.
     *
     * @return true if the lock is held by this pod
     */
    boolean isAcquired();

    /**
     * Releases the lock. Implementations should be idempotent.
     */
    @Override
    void close();

    /**
     * Creates a no-op lock handle representing a failed lock acquisition.
     *
     * @return a lock handle that is not acquired
     */
    static LockHandle notAcquired() {
        // Always returns the same shared instance. Its close does nothing, so closing it any
        // number of times in try-with-resources has no effect.
        return NotAcquiredLockHandle.INSTANCE;
    }
}
