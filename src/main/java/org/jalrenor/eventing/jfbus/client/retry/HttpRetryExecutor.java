/*
 * Runs an operation under a Resilience4j retry built from an HttpRetryConfig, with waits that grow
 * exponentially with jitter up to the per-wait cap. A failure is retried only while
 * RetryableHttpClassifier deems it transient and the deadline set at the start of execute has not
 * passed. An attempt count derived from the time budget also bounds the retries.
 */
package org.jalrenor.eventing.jfbus.client.retry;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HttpRetryExecutor {

    private static final int MAX_ATTEMPTS_CEILING = 12;

    private final HttpRetryConfig config;

    public HttpRetryExecutor(HttpRetryConfig config) {
        this.config = config;
    }

    public HttpRetryConfig config() {
        return config;
    }

    public <T> T execute(String operationName, Supplier<T> operation) {
        if (!config.enabled()) {
            return operation.get();
        }

        // Set once per execute call, so every attempt of that call shares one time budget.
        long deadlineNanos = System.nanoTime() + config.maxElapsedTime().toNanos();

        RetryConfig retryConfig = RetryConfig.custom()
                .maxAttempts(maxAttempts())
                .intervalFunction(IntervalFunction.ofExponentialRandomBackoff(
                        config.initialInterval(),
                        config.multiplier(),
                        config.randomizationFactor(),
                        config.maxInterval()))
                .retryOnException(throwable -> shouldRetry(operationName, throwable, deadlineNanos))
                .failAfterMaxAttempts(false)
                .build();

        return Retry.of("jfbus-http-" + operationName, retryConfig).executeSupplier(operation);
    }

    private boolean shouldRetry(String operationName, Throwable throwable, long deadlineNanos) {
        if (!RetryableHttpClassifier.isRetryable(throwable)) {
            return false;
        }
        if (System.nanoTime() >= deadlineNanos) {
            log.warn("Transient JFBus error on {} but retry budget exhausted – giving up: {}", operationName, throwable.toString());
            return false;
        }
        log.warn("Transient JFBus error on {} – retrying: {}", operationName, throwable.toString());
        return true;
    }

    /**
     * Estimates attempts as budget divided by first wait plus one, then clamps the result to
     * between 2 and 12. With the defaults this gives 5000/100+1 = 51, which is capped to 12. A 0
     * ms first wait counts as 1 ms.
     */
    private int maxAttempts() {
        long initialMs = Math.max(1, config.initialInterval().toMillis());
        long budgetMs = Math.max(initialMs, config.maxElapsedTime().toMillis());
        long approx = (budgetMs / initialMs) + 1;
        return (int) Math.min(Math.max(2, approx), MAX_ATTEMPTS_CEILING);
    }
}
