package org.jalrenor.eventing.jfbus.outbox.scheduler.mt;

import lombok.Builder;
import lombok.Getter;

/**
 * Configuration for the outbox job scheduler.
 *
 * <p><b>Multi-tenant mode ({@code multiTenantEnabled=true}):</b> the {@code metaTenantId}
 * must be set. The default is {@code false}, so multi-tenancy has to be enabled explicitly.
 *
 * <p><b>Single-tenant mode ({@code multiTenantEnabled=false}, default):</b> no meta tenant
 * is required.
 *
 * <p><b>Namespace (mandatory):</b>
 * Each service that uses outbox processing must set a unique {@code namespace} that
 * identifies the service (not the tenant). {@link #validate()} enforces that
 * {@code namespace} is non-null and non-blank.
 */
@Getter
@Builder
public class OutboxJobSchedulerConfig {

    /**
     * Service-level namespace (e.g., "xray", "curation"). Mandatory, set via
     * {@code jfrog.eventing.outbox.scheduler.namespace}.
     */
    private final String namespace;

    /**
     * When {@code true}, the scheduler uses the multi-tenant processing path. The default is
     * {@code false}.
     */
    @Builder.Default
    private final boolean multiTenantEnabled = false;

    /**
     * Tenant ID of the meta tenant. Required when {@code multiTenantEnabled=true}.
     */
    private final String metaTenantId;

    /**
     * Number of partitions for the outbox processing topic. Must be at least 1.
     */
    @Builder.Default
    private final int partitions = 5;

    /**
     * Interval between outbox processing jobs.
     */
    @Builder.Default
    private final long processingIntervalMs = 5000L;

    /**
     * Timeout for a single poll.
     */
    @Builder.Default
    private final long pollTimeoutMs = 1000L;

    /**
     * Timeout for acknowledging messages.
     */
    @Builder.Default
    private final long ackTimeoutMs = 300_000L; // 5 minutes

    /**
     * Maximum number of events to process per job.
     */
    @Builder.Default
    private final int batchSize = 100;

    /**
     * Sleep between consecutive polls.
     */
    @Builder.Default
    private final long sleepBetweenPollsMs = 5000L;

    /**
     * Enable per-tenant idle backoff. When {@code true}, tenants that return no
     * outbox events are progressively backed off using a {@link TenantBackoffTracker}.
     */
    @Builder.Default
    private final boolean idleTenantBackoffEnabled = true;

    /**
     * Maximum backoff duration for idle tenants in milliseconds.
     * Default: 120000 (2 minutes).
     */
    @Builder.Default
    private final long idleTenantMaxBackoffMs = 120_000L;

    /** Returns {@code true} when the scheduler should use the multi-tenant processing path. */
    public boolean isMultiTenantMode() {
        // The mode follows this flag alone; a set metaTenantId does not switch it on.
        return multiTenantEnabled;
    }

    /**
     * Validates that all required configuration fields are properly set.
     *
     * @throws IllegalArgumentException if required fields are missing or invalid
     */
    public void validate() {
        // The builder never calls validate(), so a config is unchecked until a caller invokes it.
        // A whitespace-only namespace counts as missing.
        if (namespace == null || namespace.isBlank()) {
            throw new IllegalArgumentException(
                    "jfrog.eventing.outbox.scheduler.namespace is required. "
                    + "Each service must have a unique namespace (e.g., 'xray', 'curation'). "
                    + "Defaults to spring.application.name if not set.");
        }

        // metaTenantId is only checked in multi-tenant mode. In single-tenant mode it may be null,
        // blank or set, and it is not validated.
        if (multiTenantEnabled && (metaTenantId == null || metaTenantId.isBlank())) {
            throw new IllegalArgumentException(
                    "jfrog.eventing.outbox.scheduler.meta-tenant-id is required when jf.shared.multitenant.enabled=true.");
        }
        // Zero or negative partitions are rejected. The intervals, timeouts and batchSize are not
        // range-checked here.
        if (partitions < 1) {
            throw new IllegalArgumentException(
                    "partitions must be >= 1, got: " + partitions);
        }
    }

    /**
     * Fixed topic name for outbox processing job requests.
     */
    public static final String JOB_REQUEST_TOPIC_NAME = "outbox_processor_jobs";

    /**
     * Fixed subscription name for the job-request topic.
     */
    public static final String JOB_REQUEST_SUBSCRIPTION_NAME = "outbox_processor";
}
