package org.jalrenor.eventing.jfbus.circuitbreaker;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Thread-safe progressive logger for circuit breaker rejections.
 *
 * <p>Log levels escalate with consecutive rejection count:
 * <ul>
 *   <li>Call 1: WARN</li>
 *   <li>Power-of-two calls (2, 4, 8, ...): INFO</li>
 *   <li>Other calls: DEBUG</li>
 *   <li>When {@code errorLogInterval} is set, at most one ERROR
 *       per interval once consecutive rejections exceed 1</li>
 * </ul>
 */
public class ProgressiveLogger {

    /**
     * Counts rejections since the last reset(). Only reset() brings it back to zero, so
     * "consecutive" depends on callers resetting after a successful call.
     */
    private final AtomicLong rejectionCount = new AtomicLong(0);
    private final AtomicReference<Instant> lastErrorLog = new AtomicReference<>(null);
    private final Duration errorLogInterval;
    private final Supplier<Instant> clock;

    public ProgressiveLogger(Duration errorLogInterval) {
        this(errorLogInterval, Instant::now);
    }

    /**
     * The clock supplier drives the elapsed-time check for ERROR logs.
     */
    ProgressiveLogger(Duration errorLogInterval, Supplier<Instant> clock) {
        // A null, zero or negative interval turns ERROR logging off entirely.
        boolean valid = errorLogInterval != null && !errorLogInterval.isNegative() && !errorLogInterval.isZero();
        this.errorLogInterval = valid ? errorLogInterval : null;
        this.clock = clock;
    }

    /**
     * Logs a circuit breaker rejection with progressive level escalation.
     *
     * @param logger the SLF4J logger to use
     * @param cbName circuit breaker instance name
     * @param context additional context for the log message
     */
    public void logRejection(Logger logger, String cbName, String context) {
        long count = rejectionCount.incrementAndGet();
        String msg = String.format("Circuit breaker %s: request rejected for %s (consecutive: %d)",
                cbName, context, count);
        // Levels by count: 1 is WARN; 2, 4 and 8 are INFO; 3, 5, 6 and 7 are DEBUG.
        if (count == 1) {
            logger.warn(msg);
        } else if (isPowerOfTwo(count)) {
            logger.info(msg);
        } else {
            logger.debug(msg);
        }

        // The first rejection never logs at ERROR. The first ERROR can come at count 2, and after
        // that at most once per interval.
        if (errorLogInterval != null && count > 1) {
            Instant now = clock.get();
            Instant lastErr = lastErrorLog.get();
            if (lastErr == null || Duration.between(lastErr, now).compareTo(errorLogInterval) >= 0) {
                // When several threads pass the time check together, only the one whose
                // compare-and-set succeeds logs the ERROR. The others skip it.
                if (lastErrorLog.compareAndSet(lastErr, now)) {
                    String errMsg = String.format(
                            "Circuit breaker %s: persistent failure for %s, %d consecutive rejections",
                            cbName, context, count);
                    logger.error(errMsg);
                }
            }
        }
    }

    /**
     * Resets all progressive logging state.
     */
    public void reset() {
        rejectionCount.set(0);
        lastErrorLog.set(null);
    }

    /**
     * Returns the current consecutive rejection count.
     */
    long getRejectionCount() {
        return rejectionCount.get();
    }

    private static boolean isPowerOfTwo(long n) {
        // n & (n - 1) clears the lowest set bit, which leaves zero only for powers of two: 8 & 7 =
        // 0, but 6 & 5 = 4.
        return n > 0 && (n & (n - 1)) == 0;
    }
}
