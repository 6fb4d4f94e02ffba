package org.jalrenor.eventing.jfbus.circuitbreaker;

import java.time.Duration;

/**
 * Configuration for the outbound circuit breaker.
 *
 * <h3>Default Configuration</h3>
 * <ul>
 *   <li>Enabled: true</li>
 *   <li>Failure rate threshold: 50%</li>
 *   <li>Consecutive failures: 5</li>
 *   <li>Wait duration in open state: 30 seconds</li>
 *   <li>Permitted calls in half-open state: 3</li>
 *   <li>Sliding window size: 10 calls</li>
 *   <li>Wait retry interval: 5 seconds, at most 5 minutes</li>
 *   <li>Error log interval: 1 hour</li>
 * </ul>
 */
public class CircuitBreakerConfig {

    // Default values
    private static final boolean DEFAULT_ENABLED = true;
    /**
     * Failure rate threshold as a percentage of calls in the sliding window. With 50 and a window
     * of 10 calls, 5 failures reach it.
     */
    private static final int DEFAULT_FAILURE_RATE_THRESHOLD = 50;
    /**
     * Number of failures in a row used as a second trip condition next to the failure rate.
     */
    private static final int DEFAULT_CONSECUTIVE_FAILURES = 5;
    /**
     * How long an opened circuit rejects calls before allowing trial calls.
     */
    private static final Duration DEFAULT_WAIT_DURATION_IN_OPEN_STATE = Duration.ofSeconds(30);
    /**
     * Number of trial calls let through once the open wait has elapsed.
     */
    private static final int DEFAULT_PERMITTED_CALLS_IN_HALF_OPEN = 3;
    /**
     * Size of the sliding window, counted in calls.
     */
    private static final int DEFAULT_SLIDING_WINDOW_SIZE = 10;
    /**
     * Pause between wait-retry attempts for consume operations while the circuit is open.
     */
    private static final Duration DEFAULT_WAIT_RETRY_INTERVAL = Duration.ofSeconds(5);
    /**
     * Upper bound on the wait-retry pause.
     */
    private static final Duration DEFAULT_MAX_WAIT_RETRY_INTERVAL = Duration.ofMinutes(5);
    /**
     * Minimum gap between ERROR-level rejection logs. See ProgressiveLogger, which ignores null,
     * zero or negative values.
     */
    private static final Duration DEFAULT_ERROR_LOG_INTERVAL = Duration.ofHours(1);

    /**
     * All fields are final and every with-method builds a new instance, so a config is never
     * changed after build.
     */
    private final boolean enabled;
    private final int failureRateThreshold;
    private final int consecutiveFailures;
    private final Duration waitDurationInOpenState;
    private final int permittedNumberOfCallsInHalfOpenState;
    private final int slidingWindowSize;
    private final Duration waitRetryInterval;
    private final Duration maxWaitRetryInterval;
    private final Duration errorLogInterval;

    /**
     * Values are copied from the builder without validation. Zero, negative or null values pass
     * through as given.
     */
    private CircuitBreakerConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.failureRateThreshold = builder.failureRateThreshold;
        this.consecutiveFailures = builder.consecutiveFailures;
        this.waitDurationInOpenState = builder.waitDurationInOpenState;
        this.permittedNumberOfCallsInHalfOpenState = builder.permittedNumberOfCallsInHalfOpenState;
        this.slidingWindowSize = builder.slidingWindowSize;
        this.waitRetryInterval = builder.waitRetryInterval;
        this.maxWaitRetryInterval = builder.maxWaitRetryInterval;
        this.errorLogInterval = builder.errorLogInterval;
    }

    /**
     * Creates a configuration with default values.
     *
     * @return default configuration
     */
    public static CircuitBreakerConfig defaults() {
        return builder().build();
    }

    /**
     * Creates a disabled configuration.
     *
     * @return disabled configuration
     */
    public static CircuitBreakerConfig disabled() {
        // Only the enabled flag differs. Every other setting keeps its default value.
        return builder().enabled(false).build();
    }

    /**
     * Creates a new builder.
     *
     * @return builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    // Getters
    public boolean isEnabled() {
        return enabled;
    }

    public int getFailureRateThreshold() {
        return failureRateThreshold;
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures;
    }

    public Duration getWaitDurationInOpenState() {
        return waitDurationInOpenState;
    }

    public int getPermittedNumberOfCallsInHalfOpenState() {
        return permittedNumberOfCallsInHalfOpenState;
    }

    public int getSlidingWindowSize() {
        return slidingWindowSize;
    }

    public Duration getWaitRetryInterval() {
        return waitRetryInterval;
    }

    public Duration getMaxWaitRetryInterval() {
        return maxWaitRetryInterval;
    }

    public Duration getErrorLogInterval() {
        return errorLogInterval;
    }

    /**
     * Creates a builder initialized with this configuration's values.
     *
     * @return new builder with current values
     */
    public Builder toBuilder() {
        // Every field must appear in this chain. A field left out here would silently fall back to
        // its default in every with-method result.
        return builder()
                .enabled(enabled)
                .failureRateThreshold(failureRateThreshold)
                .consecutiveFailures(consecutiveFailures)
                .waitDurationInOpenState(waitDurationInOpenState)
                .permittedNumberOfCallsInHalfOpenState(permittedNumberOfCallsInHalfOpenState)
                .slidingWindowSize(slidingWindowSize)
                .waitRetryInterval(waitRetryInterval)
                .maxWaitRetryInterval(maxWaitRetryInterval)
                .errorLogInterval(errorLogInterval);
    }

    /**
     * Creates a new configuration with the enabled flag changed.
     *
     * @param enabled new enabled state
     * @return new configuration
     */
    public CircuitBreakerConfig withEnabled(boolean enabled) {
        // Returns a new config. This instance is left unchanged.
        return toBuilder().enabled(enabled).build();
    }

    /**
     * Creates a new configuration with consecutive failures change.
     *
     * @param consecutiveFailures new threshold for consecutive failures
     * @return new configuration
     */
    public CircuitBreakerConfig withConsecutiveFailures(int consecutiveFailures) {
        return toBuilder().consecutiveFailures(consecutiveFailures).build();
    }

    /**
     * Creates a new configuration with wait duration change.
     *
     * @param waitDuration new wait duration
     * @return new configuration
     */
    public CircuitBreakerConfig withWaitDurationInOpenState(Duration waitDuration) {
        return toBuilder().waitDurationInOpenState(waitDuration).build();
    }

    /**
     * Creates a new configuration with permitted calls in half-open state change.
     *
     * @param permittedCalls new number of permitted calls
     * @return new configuration
     */
    public CircuitBreakerConfig withPermittedNumberOfCallsInHalfOpenState(int permittedCalls) {
        return toBuilder().permittedNumberOfCallsInHalfOpenState(permittedCalls).build();
    }

    /**
     * Creates a new configuration with wait retry interval change.
     *
     * @param waitRetryInterval new wait retry interval
     * @return new configuration
     */
    public CircuitBreakerConfig withWaitRetryInterval(Duration waitRetryInterval) {
        return toBuilder().waitRetryInterval(waitRetryInterval).build();
    }

    /**
     * Creates a new configuration with max wait retry interval change.
     *
     * @param maxWaitRetryInterval new max wait retry interval
     * @return new configuration
     */
    public CircuitBreakerConfig withMaxWaitRetryInterval(Duration maxWaitRetryInterval) {
        return toBuilder().maxWaitRetryInterval(maxWaitRetryInterval).build();
    }

    /**
     * Creates a new configuration with error log interval change.
     *
     * @param errorLogInterval new error log interval
     * @return new configuration
     */
    public CircuitBreakerConfig withErrorLogInterval(Duration errorLogInterval) {
        return toBuilder().errorLogInterval(errorLogInterval).build();
    }

    /**
     * Builder for CircuitBreakerConfig.
     */
    public static class Builder {
        /**
         * Each field starts at its default, so build() without setters gives the same values as
         * defaults().
         */
        private boolean enabled = DEFAULT_ENABLED;
        private int failureRateThreshold = DEFAULT_FAILURE_RATE_THRESHOLD;
        private int consecutiveFailures = DEFAULT_CONSECUTIVE_FAILURES;
        private Duration waitDurationInOpenState = DEFAULT_WAIT_DURATION_IN_OPEN_STATE;
        private int permittedNumberOfCallsInHalfOpenState = DEFAULT_PERMITTED_CALLS_IN_HALF_OPEN;
        private int slidingWindowSize = DEFAULT_SLIDING_WINDOW_SIZE;
        private Duration waitRetryInterval = DEFAULT_WAIT_RETRY_INTERVAL;
        private Duration maxWaitRetryInterval = DEFAULT_MAX_WAIT_RETRY_INTERVAL;
        private Duration errorLogInterval = DEFAULT_ERROR_LOG_INTERVAL;

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder failureRateThreshold(int failureRateThreshold) {
            this.failureRateThreshold = failureRateThreshold;
            return this;
        }

        public Builder consecutiveFailures(int consecutiveFailures) {
            this.consecutiveFailures = consecutiveFailures;
            return this;
        }

        public Builder waitDurationInOpenState(Duration waitDuration) {
            this.waitDurationInOpenState = waitDuration;
            return this;
        }

        public Builder permittedNumberOfCallsInHalfOpenState(int permittedCalls) {
            this.permittedNumberOfCallsInHalfOpenState = permittedCalls;
            return this;
        }

        public Builder slidingWindowSize(int slidingWindowSize) {
            this.slidingWindowSize = slidingWindowSize;
            return this;
        }

        public Builder waitRetryInterval(Duration waitRetryInterval) {
            this.waitRetryInterval = waitRetryInterval;
            return this;
        }

        public Builder maxWaitRetryInterval(Duration maxWaitRetryInterval) {
            this.maxWaitRetryInterval = maxWaitRetryInterval;
            return this;
        }

        public Builder errorLogInterval(Duration errorLogInterval) {
            this.errorLogInterval = errorLogInterval;
            return this;
        }

        public CircuitBreakerConfig build() {
            // The builder stays usable after build. Later setter calls do not affect configs
            // already built.
            return new CircuitBreakerConfig(this);
        }
    }
}
