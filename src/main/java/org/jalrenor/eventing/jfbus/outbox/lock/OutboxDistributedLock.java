package org.jalrenor.eventing.jfbus.outbox.lock;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Simplified distributed lock interface for coordinating outbox operations across multiple pods.
 * <p>
 * Implementations should ensure that only one pod can hold a lock at a time for a given lock name.
 * The lock should be automatically released when the {@link LockHandle} is closed, allowing
 * try-with-resources usage.
 * <p>
 * Example usage:
 * <pre>{@code
 * try (var lock = distributedLock.lock("my-lock")) {
 *     if (lock.isAcquired()) {
 *         // Critical section
 *     }
 * }
 * }</pre>
 *
 * @see LockHandle
 */
public interface OutboxDistributedLock {

    /**
     * The lock name prefix used to namespace outbox locks.
     */
    String LOCK_PREFIX = "jfrog-eventing-outbox";

    /**
     * Acquires a distributed lock with the specified name.
     *
     * @param lockName the full name of the lock
     * @return a LockHandle that can be used with try-with-resources; check {@link LockHandle#isAcquired()} to verify success
     */
    LockHandle lock(String lockName);

    /**
     * Executes an action within a distributed lock, returning a result if the lock was acquired.
     * <p>
     * The lock name is prefixed with {@value #LOCK_PREFIX} to avoid conflicts with other lock users.
     * If the lock is acquired, executes the provided supplier and returns its result wrapped in Optional.
     * If the lock is not acquired, returns an empty Optional without executing the action.
     * </p>
     * <p>
     * Example:
     * </p>
     * <pre>{@code
     * Optional<Integer> result = lock.executeWithLock("my-lock", () -> {
     *     // Critical section
     *     return 42;
     * });
     * result.ifPresentOrElse(
     *     value -> System.out.println("Got: " + value),
     *     () -> System.out.println("Lock not acquired")
     * );
     * }</pre>
     *
     * @param lockName the name of the lock
     * @param action   the action to execute if lock is acquired
     * @param <T>      the return type
     * @return an Optional containing the result if lock acquired, empty otherwise
     */
    default <T> Optional<T> executeWithLock(String lockName, Supplier<T> action) {
        // Only this path adds the prefix. For example, "my-lock" becomes
        // "jfrog-eventing-outbox:my-lock". Callers of lock() get exactly the name they pass, so
        // they must add the prefix themselves to contend for the same lock.
        String fullLockName = LOCK_PREFIX + ":" + lockName;

        // try-with-resources closes the handle whether or not it was acquired. It also closes it
        // when the action throws, and the exception propagates after the release.
        try (var handle = lock(fullLockName)) {
            if (handle.isAcquired()) {
                // A null result from the action cannot be told apart from not acquiring the lock,
                // because both yield an empty Optional.
                return Optional.ofNullable(action.get());
            }
            return Optional.empty();
        }
    }

    /**
     * Executes an action within a distributed lock (void version).
     * <p>
     * If the lock is acquired, executes the provided action and returns true.
     * If the lock is not acquired, returns false without executing the action.
     * </p>
     * <p>
     * Example:
     * </p>
     * <pre>{@code
     * boolean executed = lock.executeWithLock("my-lock", () -> {
     *     // Critical section
     * });
     * if (!executed) {
     *     log.warn("Could not acquire lock");
     * }
     * }</pre>
     *
     * @param lockName the name of the lock
     * @param action   the action to execute if lock is acquired
     * @return true if the action was executed, false if lock was not acquired
     */
    default boolean executeWithLock(String lockName, Runnable action) {
        // The Runnable is wrapped to return true, so an empty Optional here can only mean the lock
        // was not acquired. Exceptions from the action still propagate.
        return executeWithLock(lockName, () -> {
            action.run();
            return true;
        }).orElse(false);
    }
}
