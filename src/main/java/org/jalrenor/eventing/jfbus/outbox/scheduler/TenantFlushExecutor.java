package org.jalrenor.eventing.jfbus.outbox.scheduler;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;

/**
 * Shared executor for outbox flush operations that processes multiple tenants concurrently
 * with fair rotation across scheduler cycles.
 * <p>
 * This class encapsulates the common logic for:
 * <ul>
 *   <li>Thread pool management (fixed size given at construction)</li>
 *   <li>Tenant rotation to ensure fair processing order</li>
 *   <li>CompletableFuture-based concurrent execution with graceful shutdown handling</li>
 * </ul>
 * <p>
 * The executor timeout is calculated from the configured max flush duration
 * plus a 5-second buffer for graceful completion.
 * <p>
 * Usage:
 * <pre>{@code
 * TenantFlushExecutor executor = new TenantFlushExecutor("outbox-flush-quartz", "Quartz scheduler", maxConcurrentTenants);
 * // In job execution:
 * executor.executeFlush(outboxOperator);
 * // On shutdown:
 * executor.shutdown();
 * }</pre>
 *
 * @see org.jalrenor.eventing.jfbus.outbox.processor.OutboxFlushJobQuartz
 */
@Slf4j
public class TenantFlushExecutor {

    /**
     * Extra buffer added to the flush duration for executor timeout.
     * This allows in-flight operations to complete gracefully.
     */
    private static final long TIMEOUT_BUFFER_MS = 5000L;
    /**
     * Fixed pool: tenants beyond the pool size queue for a free thread, and that waiting counts
     * against the shared timeout.
     */
    private final ExecutorService executor;
    /**
     * Kept across calls so each cycle starts one tenant further on. It is atomic so that
     * concurrent executeFlush calls each take a distinct offset.
     */
    private final AtomicInteger rotationIndex = new AtomicInteger(0);

    private final String logPrefix;

    /**
     * Creates a new TenantFlushExecutor with the specified configuration.
     *
     * @param threadNamePrefix     name for the pool threads (e.g., "outbox-flush-quartz")
     * @param logPrefix            prefix for log messages (e.g., "Quartz Outbox Flush Job")
     * @param maxConcurrentTenants thread pool size, i.e. max tenants processed concurrently
     */
    public TenantFlushExecutor(String threadNamePrefix, String logPrefix, int maxConcurrentTenants) {
        this.logPrefix = logPrefix;
        // Daemon threads do not keep the JVM running at exit.
        this.executor = Executors.newFixedThreadPool(maxConcurrentTenants, r -> {
            Thread t = new Thread(r, threadNamePrefix);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Executes a flush operation for all tenants with the configured deadline.
     * <p>
     * Tenants are processed concurrently using the configured thread pool.
     * </p>
     *
     * @param outboxOperator the outbox operator containing config and bridge provider
     * @return total number of events processed across all tenants
     */
    public int executeFlush(OutboxOperator outboxOperator) {
        log.debug("{}: executing outbox flush job", logPrefix);

        // Calculate deadline for time-bounded processing from the max flush duration
        Duration maxFlushDuration = outboxOperator.getConfig().getMaxFlushDuration();
        // A null, zero or negative duration means no deadline, and tenants are flushed without a
        // time bound. For example, PT30S gives a deadline of now plus 30 seconds.
        Instant deadline = (maxFlushDuration != null && !maxFlushDuration.isZero() && !maxFlushDuration.isNegative())
                ? Instant.now().plus(maxFlushDuration) : null;

        // Get all tenants via bridge provider
        List<String> tenants = outboxOperator.getBridgeProvider().getAllTenants();
        // Returns before rotation, so the rotation index does not advance when there are no
        // tenants.
        if (tenants.isEmpty()) {
            return 0;
        }

        // Rotate tenant order: each cycle starts with a different tenant to prevent starvation
        List<String> rotatedTenants = rotateTenants(tenants);

        // Process tenants concurrently using CompletableFuture
        AtomicInteger totalProcessed = new AtomicInteger(0);
        // Each tenant becomes its own task on the pool. processTenant catches its exceptions, so a
        // failure in one tenant does not fail the combined future.
        List<CompletableFuture<Void>> futures = rotatedTenants.stream()
                .map(tenant -> CompletableFuture.runAsync(
                        () -> processTenant(tenant, deadline, totalProcessed, outboxOperator),
                        executor
                ))
                .toList();

        // Wait for all tenants to complete with timeout based on flush duration
        long timeoutMs = (maxFlushDuration != null && !maxFlushDuration.isZero() && !maxFlushDuration.isNegative())
                ? maxFlushDuration.toMillis() + TIMEOUT_BUFFER_MS
                : TIMEOUT_BUFFER_MS;
        // The wait is maxFlushDuration plus 5 s, so 30 s gives 35,000 ms. Without a positive
        // duration, the wait is 5,000 ms.
        try {
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // On timeout this thread stops waiting. The total read below counts only events
            // already added at that moment.
            log.warn("{}: flush operation timed out after {}ms, some tenants may not have completed", logPrefix, timeoutMs);
            futures.forEach(f -> f.cancel(true));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the calling scheduler thread can see it.
            Thread.currentThread().interrupt();
            log.warn("{}: flush operation interrupted", logPrefix);
            futures.forEach(f -> f.cancel(true));
        } catch (ExecutionException e) {
            log.error("{}: unexpected error during flush", logPrefix, e.getCause());
        }

        // Tenants still running after a timeout may add to the counter after this read.
        int total = totalProcessed.get();
        if (total > 0) {
            log.info("{}: processed {} events total across {} tenants", logPrefix, total, rotatedTenants.size());
        }

        return total;
    }

    /**
     * Shuts down the executor, waiting for pending tasks to complete.
     * Should be called when the containing job/component is being destroyed.
     */
    public void shutdown() {
        log.debug("{}: shutting down flush executor", logPrefix);
        // New tasks are refused first. Running flushes then get 10 seconds before interruption is
        // forced.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If interrupted while waiting, shutdown is forced and the interrupt status is kept
            // for the caller.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    /**
     * Rotates the tenant list to ensure fair processing order across scheduler cycles.
     * <p>
     * Each scheduler cycle starts with a different tenant, preventing any single tenant
     * from always getting processed first.
     * </p>
     *
     * @param tenants the original tenant list
     * @return a new list with tenants rotated based on an incrementing index
     */
    private List<String> rotateTenants(List<String> tenants) {
        // Empty and single-element lists are returned unchanged without advancing the index.
        if (tenants.size() <= 1) {
            return tenants;
        }

        // Get the rotation offset for this cycle (wraps around with modulo)
        // Use & to ensure positive value even after overflow (clears sign bit)
        int startIdx = (rotationIndex.getAndIncrement() & Integer.MAX_VALUE) % tenants.size();

        // Rotate the list: [A, B, C] with startIdx=1 becomes [B, C, A]
        List<String> rotated = new ArrayList<>(tenants.size());
        // The & Integer.MAX_VALUE above keeps the offset non-negative after the counter wraps. The
        // offset depends on the call count, so if the tenant count changes the start position can
        // jump. For example, index 4 gives offset 1 for 3 tenants but 0 for 4.
        for (int i = 0; i < tenants.size(); i++) {
            rotated.add(tenants.get((startIdx + i) % tenants.size()));
        }

        return rotated;
    }

    /**
     * Processes a single tenant with deadline support.
     * Handles exceptions to prevent one tenant failure from affecting others.
     * <p>
     * All processing is handled by {@code OutboxOperator.flushPendingEvents}.
     * </p>
     *
     * @param tenant          the tenant ID to process
     * @param deadline        optional deadline for time-bounded processing (null = unlimited)
     * @param totalProcessed  atomic counter for total processed events
     * @param outboxOperator  the outbox operator
     */
    private void processTenant(String tenant, Instant deadline, AtomicInteger totalProcessed, OutboxOperator outboxOperator) {
        try {
            // The deadline is passed through so the operator can stop partway through a tenant.
            // null means no bound.
            int processed = outboxOperator.flushPendingEvents(tenant, deadline);
            if (processed > 0) {
                // Only positive counts are added. Zero or negative results leave the total
                // unchanged.
                totalProcessed.addAndGet(processed);
                log.debug("{}: processed {} events for tenant {}", logPrefix, processed, tenant);
            }
        } catch (Exception e) {
            // The interrupt may arrive wrapped, so the direct cause is checked as well. The flag
            // is restored and the event is logged at debug level instead of as an error.
            if (e instanceof InterruptedException || e.getCause() instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                log.debug("{}: tenant {} processing interrupted", logPrefix, tenant);
            } else {
                log.error("{}: error during outbox flush for tenant {}", logPrefix, tenant, e);
            }
        }
    }
}
