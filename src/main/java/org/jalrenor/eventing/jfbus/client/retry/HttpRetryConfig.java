/*
 * Holds HTTP retry settings: an on/off flag plus backoff values (first wait, cap on each wait,
 * total time budget, growth multiplier, jitter fraction); the two factories differ only in the
 * flag.
 */
package org.jalrenor.eventing.jfbus.client.retry;

import java.time.Duration;

public record HttpRetryConfig(
        boolean enabled,
        Duration initialInterval,
        Duration maxInterval,
        Duration maxElapsedTime,
        double multiplier,
        double randomizationFactor
) {

    public static HttpRetryConfig defaultHttpRetryConfig() {
        return new HttpRetryConfig(true,
                Duration.ofMillis(100),
                Duration.ofSeconds(1),
                Duration.ofSeconds(5),
                1.5,
                0.2);
    }

    public static HttpRetryConfig disabled() {
        return new HttpRetryConfig(false,
                Duration.ofMillis(100),
                Duration.ofSeconds(1),
                Duration.ofSeconds(5),
                1.5,
                0.2);
    }

    /**
     * Keeps every other field as is, so disabled().withEnabled() equals defaultHttpRetryConfig().
     */
    public HttpRetryConfig withEnabled() {
        return new HttpRetryConfig(true, initialInterval, maxInterval, maxElapsedTime, multiplier, randomizationFactor);
    }
}
