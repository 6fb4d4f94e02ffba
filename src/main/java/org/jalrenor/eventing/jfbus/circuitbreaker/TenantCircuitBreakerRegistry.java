package org.jalrenor.eventing.jfbus.circuitbreaker;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnStateTransitionEvent;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Registry that manages circuit breakers per tenant and operation type.
 * <p>
 * Each tenant and operation type gets its own circuit breaker state. Circuit breakers
 * are created on-demand and cached for reuse.
 * <p>
 * Supports two modes:
 * <ul>
 *   <li><b>Fail-fast:</b> immediately rejects requests when the circuit is open</li>
 *   <li><b>Wait-retry:</b> waits and retries with geometric backoff</li>
 * </ul>
 */
@Slf4j
public class TenantCircuitBreakerRegistry {

    /**
     * Null or empty tenant ids map to this name. Unnamed callers therefore share one breaker per
     * operation type with a tenant literally called "default".
     */
    private static final String DEFAULT_TENANT = "default";

    /**
     * Entries are never removed. The map holds one breaker per distinct tenant and operation type
     * ever seen.
     */
    private final ConcurrentMap<CircuitBreakerKey, CircuitBreaker> breakers = new ConcurrentHashMap<>();
    /**
     * Uses the same keys as the breakers map. Each key gets one rejection logger, kept for the
     * life of the registry.
     */
    private final ConcurrentMap<CircuitBreakerKey, ProgressiveLogger> progressiveLoggers = new ConcurrentHashMap<>();
    private final CircuitBreakerConfig defaultConfig;

    /**
     * Create a registry with default configuration.
     */
    public TenantCircuitBreakerRegistry() {
        this(CircuitBreakerConfig.defaults());
    }

    /**
     * Create a registry with custom default configuration.
     *
     * @param defaultConfig the default configuration for circuit breakers
     */
    public TenantCircuitBreakerRegistry(CircuitBreakerConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    /**
     * Get or create a circuit breaker for the given tenant and operation type.
     *
     * @param tenantId      The tenant id
     * @param operationType The operation type
     * @return The circuit breaker for this tenant and operation
     */
    public CircuitBreaker getBreaker(String tenantId, OperationType operationType) {
        return getBreaker(tenantId, operationType, null);
    }

    /**
     * Get or create a circuit breaker for the given tenant and operation type with custom config.
     *
     * @param tenantId      The tenant id
     * @param operationType The operation type
     * @param customConfig  custom configuration (uses default if null or disabled)
     * @return The circuit breaker for this tenant and operation
     */
    public CircuitBreaker getBreaker(String tenantId, OperationType operationType, CircuitBreakerConfig customConfig) {
        String effectiveTenantId = tenantId != null && !tenantId.isEmpty() ? tenantId : DEFAULT_TENANT;
        CircuitBreakerKey key = new CircuitBreakerKey(effectiveTenantId, operationType);
        // The config is chosen only when the breaker is first created. Later calls with a
        // different customConfig get the cached breaker unchanged. A null or disabled customConfig
        // falls back to the default here.
        breakers.computeIfAbsent(key, k -> {
            CircuitBreakerConfig config = (customConfig != null && customConfig.isEnabled())
                    ? customConfig : defaultConfig;
            return createCircuitBreaker(effectiveTenantId, operationType, config);
        });
        return breakers.get(key);
    }

    private ProgressiveLogger getProgressiveLogger(CircuitBreakerKey key, CircuitBreakerConfig config) {
        // The log interval is fixed when the key's logger is first created. A null config uses the
        // default interval.
        return progressiveLoggers.computeIfAbsent(key,
                k -> new ProgressiveLogger(config != null ? config.getErrorLogInterval() : defaultConfig.getErrorLogInterval()));
    }

    private CircuitBreaker createCircuitBreaker(String tenantId, OperationType operationType, CircuitBreakerConfig config) {
        // Example: tenant "t1" with an operation value of "publish" gives "jfbus-t1-publish".
        String name = String.format("jfbus-%s-%s", tenantId, operationType.getValue());
        // The failure rate is taken over the last slidingWindowSize calls. It is only evaluated
        // once getConsecutiveFailures() calls have been recorded, and those failures need not be
        // consecutive.
        io.github.resilience4j.circuitbreaker.CircuitBreakerConfig resilience4jConfig =
                io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.custom()
                        .failureRateThreshold(config.getFailureRateThreshold())
                        .slowCallRateThreshold(100F) // slow calls only open the circuit when every call is slow
                        .waitDurationInOpenState(config.getWaitDurationInOpenState())
                        .permittedNumberOfCallsInHalfOpenState(config.getPermittedNumberOfCallsInHalfOpenState())
                        .slidingWindowSize(config.getSlidingWindowSize())
                        .slidingWindowType(io.github.resilience4j.circuitbreaker.CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                        .minimumNumberOfCalls(config.getConsecutiveFailures()) // require at least this many calls before opening
                        .automaticTransitionFromOpenToHalfOpenEnabled(true)
                        .build();

        CircuitBreaker circuitBreaker = CircuitBreaker.of(name, resilience4jConfig);
        // This listener is registered once per breaker, because creation only runs inside
        // computeIfAbsent.
        circuitBreaker.getEventPublisher().onStateTransition((CircuitBreakerOnStateTransitionEvent event) -> log.info(
                "Circuit breaker {}: {} -> {}",
                event.getCircuitBreakerName(),
                event.getStateTransition().getFromState(),
                event.getStateTransition().getToState()
        ));
        return circuitBreaker;
    }

    /**
     * Execute an operation with fail-fast behavior (throws immediately when open).
     *
     * @param tenantId      The tenant id
     * @param operationType The operation type
     * @param customConfig  custom configuration (uses default if null)
     * @param supplier      The operation to execute
     * @param <T>           The return type
     * @return The result of the operation
     * @throws CallNotPermittedException if the circuit is open
     */
    public <T> T executeWithFailFast(String tenantId, OperationType operationType, CircuitBreakerConfig customConfig,
                                     Supplier<T> supplier) {
        // Unlike getBreaker, a non-null but disabled customConfig bypasses the breaker entirely
        // rather than falling back to the default.
        CircuitBreakerConfig config = customConfig != null ? customConfig : defaultConfig;
        if (!config.isEnabled()) {
            return supplier.get();
        }

        String effectiveTenantId = tenantId != null && !tenantId.isEmpty() ? tenantId : DEFAULT_TENANT;
        CircuitBreakerKey key = new CircuitBreakerKey(effectiveTenantId, operationType);
        // The raw tenantId is passed here; getBreaker normalizes it the same way, so both lookups
        // use the same key.
        CircuitBreaker cb = getBreaker(tenantId, operationType, customConfig);
        ProgressiveLogger pl = getProgressiveLogger(key, config);

        try {
            // Exceptions thrown by the supplier propagate unchanged. The breaker records them as
            // failures, and the rejection logger is not reset.
            T result = cb.executeSupplier(supplier);
            // A successful call restarts the rejection-log throttling for this key.
            pl.reset();
            return result;
        } catch (CallNotPermittedException e) {
            // Only rejections by the breaker are logged here, throttled by the configured
            // interval.
            pl.logRejection(log, cb.getName(), "tenant " + effectiveTenantId);
            throw e;
        }
    }

    /**
     * Execute a void operation with fail-fast behavior.
     *
     * @param tenantId      The tenant id
     * @param operationType The operation type
     * @param customConfig  custom configuration (uses default if null)
     * @param runnable      The operation to execute
     * @throws CallNotPermittedException if the circuit is open
     */
    public void executeWithFailFast(String tenantId, OperationType operationType, CircuitBreakerConfig customConfig,
                                    Runnable runnable) {
        // Adapts the runnable to a supplier; the null result is discarded.
        executeWithFailFast(tenantId, operationType, customConfig, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Execute an operation with wait-retry behavior (waits with geometric backoff when open).
     *
     * @param tenantId      The tenant id
     * @param operationType The operation type
     * @param customConfig  custom configuration (uses default if null)
     * @param supplier      The operation to execute
     * @param <T>           The return type
     * @return The result of the operation
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public <T> T executeWithWaitRetry(String tenantId, OperationType operationType, CircuitBreakerConfig customConfig,
                                       Supplier<T> supplier) throws InterruptedException {
        CircuitBreakerConfig config = customConfig != null ? customConfig : defaultConfig;
        if (!config.isEnabled()) {
            return supplier.get();
        }

        String effectiveTenantId = tenantId != null && !tenantId.isEmpty() ? tenantId : DEFAULT_TENANT;
        CircuitBreakerKey key = new CircuitBreakerKey(effectiveTenantId, operationType);
        CircuitBreaker cb = getBreaker(tenantId, operationType, customConfig);
        ProgressiveLogger pl = getProgressiveLogger(key, config);

        Duration baseWait = config.getWaitRetryInterval();
        Duration maxWait = config.getMaxWaitRetryInterval();
        // Counts rejections within this call only. Backoff restarts at the base interval on every
        // invocation.
        long attempt = 0;
        // There is no attempt limit. The loop ends only on success, on an exception from the
        // supplier, or on an interrupt while sleeping.
        while (true) {
            try {
                T result = cb.executeSupplier(supplier);
                pl.reset();
                return result;
            } catch (CallNotPermittedException e) {
                attempt++;
                Duration wait = geometricBackoff(baseWait, attempt, maxWait);
                pl.logRejection(log, cb.getName(), "tenant " + effectiveTenantId);
                // An interrupt here throws InterruptedException out of the method, ending the
                // retries.
                Thread.sleep(wait.toMillis());
            }
        }
    }

    /**
     * Execute a void operation with wait-retry behavior.
     *
     * @param tenantId      The tenant id
     * @param operationType The operation type
     * @param customConfig  custom configuration (uses default if null)
     * @param runnable      The operation to execute
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public void executeWithWaitRetry(String tenantId, OperationType operationType, CircuitBreakerConfig customConfig,
                                      Runnable runnable) throws InterruptedException {
        executeWithWaitRetry(tenantId, operationType, customConfig, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Get the current state of a circuit breaker.
     *
     * @param tenantId      The tenant id
     * @param operationType The operation type
     * @return The circuit breaker state
     */
    public CircuitBreaker.State getState(String tenantId, OperationType operationType) {
        String effectiveTenantId = tenantId != null && !tenantId.isEmpty() ? tenantId : DEFAULT_TENANT;
        CircuitBreakerKey key = new CircuitBreakerKey(effectiveTenantId, operationType);
        // Reads without creating a breaker, so a key never used reports CLOSED.
        CircuitBreaker cb = breakers.get(key);
        if (cb == null) {
            return CircuitBreaker.State.CLOSED;
        }
        return cb.getState();
    }

    /**
     * Check if a circuit breaker is currently open for the given tenant.
     *
     * @param tenantId      The tenant id
     * @param operationType The operation type
     * @return true if the circuit is open
     */
    public boolean isOpen(String tenantId, OperationType operationType) {
        return getState(tenantId, operationType) == CircuitBreaker.State.OPEN;
    }

    /**
     * Computes the geometric backoff duration: {@code base * 2^(attempt-1)}, capped at {@code max}.
     * attempt 1 = base, attempt 2 = 2*base, attempt 3 = 4*base, etc.
     */
    static Duration geometricBackoff(Duration base, long attempt, Duration max) {
        // A base at or above max returns max, even for the first attempt.
        if (base.compareTo(max) >= 0) {
            return max;
        }
        if (attempt <= 1) {
            return base;
        }
        // 2^(attempt-1) could overflow for large attempts; clamp the exponent
        long shift = attempt - 1;
        // Past this exponent the multiplier exceeds 2^30 and the result is treated as max.
        if (shift > 30) {
            return max;
        }
        // Example: base 100ms, attempt 4 gives 100 * 8 = 800ms; with max 500ms the result is
        // 500ms. A product of zero (a base under 1ms) or a negative product falls back to max.
        long backoffMillis = base.toMillis() * (1L << (int) shift);
        return backoffMillis > 0 && backoffMillis <= max.toMillis() ? Duration.ofMillis(backoffMillis) : max;
    }

    /**
     * Records compare by value, so a key built fresh on each call finds the existing map entry.
     */
    private record CircuitBreakerKey(String tenantId, OperationType operationType) {}
}
