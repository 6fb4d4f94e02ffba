package org.jalrenor.eventing.jfbus.outbox.scheduler.mt;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Progressive per-tenant idle backoff.
 *
 * <p>When processing a tenant finds no data, the tenant is skipped for progressively
 * increasing intervals (capped at {@code maxBackoffMs}). A result with data resets the
 * backoff to the base interval.
 *
 * <p>All methods are thread-safe, so a single tracker instance can be shared.
 *
 * <p><b>Storage model:</b> State is kept in an in-memory map. If the node restarts, all
 * tenants are immediately eligible. Entries for deleted tenants are cleared via
 * {@link #removeTenant}.
 */
public class TenantBackoffTracker {

    /**
     * Every method that reads or changes state is overridden, so the map stays empty and the zero
     * intervals are never used. That lets one instance serve all callers.
     */
    private static final TenantBackoffTracker NO_OP = new TenantBackoffTracker(0, 0, Clock.systemUTC()) {
        @Override public boolean shouldProcess(String tenantId) { return true; }
        @Override public void recordResult(String tenantId, boolean hadData) { /* no-op */ }
        @Override public void removeTenant(String tenantId) { /* no-op */ }
    };

    /** Returns a no-op tracker — always processes, never backs off. */
    public static TenantBackoffTracker noOp() {
        return NO_OP;
    }

    private final long baseIntervalMs;
    private final long maxBackoffMs;
    private final Clock clock;

    private record TenantState(Instant nextEligibleAt, long currentBackoffMs) {}

    private final ConcurrentMap<String, TenantState> tenantStates = new ConcurrentHashMap<>();

    /**
     * @param baseIntervalMs base interval; idle backoff doubles starting from it, and a
     *                       result with data resets the backoff to it
     * @param maxBackoffMs   maximum backoff interval (cap)
     */
    public TenantBackoffTracker(long baseIntervalMs, long maxBackoffMs) {
        this(baseIntervalMs, maxBackoffMs, Clock.systemUTC());
    }

    /** Package-private constructor for testing with a custom clock. */
    TenantBackoffTracker(long baseIntervalMs, long maxBackoffMs, Clock clock) {
        this.baseIntervalMs = baseIntervalMs;
        this.maxBackoffMs = maxBackoffMs;
        this.clock = clock;
    }

    /**
     * Returns {@code true} if the tenant is eligible for processing
     * (no existing backoff, or backoff has expired).
     * Thread-safe.
     */
    public boolean shouldProcess(String tenantId) {
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        TenantState state = tenantStates.get(tenantId);
        // Untracked tenants are always eligible. This covers new tenants, tenants cleared via
        // removeTenant, and every tenant after a restart.
        if (state == null) {
            return true;
        }
        // A tenant becomes eligible at exactly nextEligibleAt, not only after it.
        return !clock.instant().isBefore(state.nextEligibleAt);
    }

    /**
     * Records the result of processing a tenant.
     * <ul>
     *   <li>{@code hadData=true} — resets backoff to {@code baseIntervalMs} so the tenant
     *       is re-checked soon.</li>
     *   <li>{@code hadData=false} — doubles the current backoff (progressive idle penalty),
     *       capped at {@code maxBackoffMs}.</li>
     * </ul>
     * Thread-safe.
     */
    public void recordResult(String tenantId, boolean hadData) {
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        Instant now = clock.instant();
        // compute runs atomically per key. Concurrent results for one tenant therefore build on
        // the latest state instead of overwriting each other.
        tenantStates.compute(tenantId, (key, current) -> {
            // Even a result with data makes the tenant wait baseIntervalMs before it is eligible
            // again.
            if (hadData) {
                // Reset to base interval
                return new TenantState(now.plusMillis(baseIntervalMs), baseIntervalMs);
            }
            // Double the current backoff (progressive idle penalty), capped at max
            // Untracked tenants start doubling from baseIntervalMs
            long currentBackoff = (current != null) ? current.currentBackoffMs : baseIntervalMs;
            // Example with base 5000 and max 120000: successive idle results give 10000, 20000,
            // 40000 and 80000, then 120000 from then on. The first idle result already waits twice
            // the base. A base of 0 keeps every backoff at 0.
            long nextBackoff = Math.min(currentBackoff * 2, maxBackoffMs);
            return new TenantState(now.plusMillis(nextBackoff), nextBackoff);
        });
    }

    /**
     * Removes tracking state for a tenant that no longer exists.
     * Thread-safe.
     */
    public void removeTenant(String tenantId) {
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        tenantStates.remove(tenantId);
    }

    // ---- Package-private accessors for testing ----

    int trackedTenantCount() {
        return tenantStates.size();
    }

    long getCurrentBackoffMs(String tenantId) {
        TenantState state = tenantStates.get(tenantId);
        // Untracked tenants return 0, so this value cannot tell them apart from a tenant with zero
        // backoff.
        return state != null ? state.currentBackoffMs : 0;
    }
}
