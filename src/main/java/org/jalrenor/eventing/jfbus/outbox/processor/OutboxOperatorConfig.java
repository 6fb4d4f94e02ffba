package org.jalrenor.eventing.jfbus.outbox.processor;

import java.time.Duration;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlConstants;

/**
 * Configuration for the {@link OutboxOperator}.
 */
@Builder
@Getter
public class OutboxOperatorConfig {

    /**
     * Number of outbox events processed per batch. Default: 100.
     */
    @Builder.Default
    private final int batchSize = 100;

    /**
     * Maximum number of retries per event. Default: 3.
     */
    @Builder.Default
    private final int maxRetries = 3;

    /**
     * Initial backoff duration before a retry. Default: 1 second.
     */
    @Builder.Default
    private final Duration retryBackoff = Duration.ofSeconds(1);

    /**
     * Maximum backoff duration for exponential retries. Default: 30 seconds.
     */
    @Builder.Default
    private final Duration maxRetryBackoff = Duration.ofSeconds(30);

    /**
     * Name of the outbox events table. Default: "jfbus_outbox_events".
     */
    @Builder.Default
    private final String tableName = OutboxSqlConstants.DEFAULT_TABLE_NAME;

    /**
     * Interval (in seconds) between outbox poll cycles.
     * Default: 5 seconds.
     */
    @Builder.Default
    private final int intervalSeconds = 5;

    /**
     * Partition size in hours.
     * Default: 6 hours.
     */
    @Builder.Default
    private final int partitionSizeHours = OutboxSqlConstants.DEFAULT_PARTITION_SIZE_HOURS;

    /**
     * Partition retention window in hours. Partitions older than this are eligible for drop.
     * Default: 72 hours (3 days).
     */
    @Builder.Default
    private final int partitionRetentionHours = OutboxSqlConstants.DEFAULT_PARTITION_RETENTION_HOURS;

    /**
     * Number of future partitions to pre-create. Default: 3.
     */
    @Builder.Default
    private final int futurePartitionsCount = 3;

    /**
     * Grace period (in hours) before dropping an empty expired partition. Default: 3 hours.
     */
    @Builder.Default
    private final int emptyPartitionGracePeriodHours = 3;

    /**
     * Maximum time (in seconds) spent trying to drop a partition. Default: 5 seconds.
     */
    @Builder.Default
    private final int partitionDropTimeoutSeconds = 5;

    /**
     * Maximum wall-clock duration of a single flush. NOT the poll interval (that's
     * jfrog.eventing.outbox.processor.interval-seconds).
     * Default: 4 seconds.
     */
    @Builder.Default
    private final Duration maxFlushDuration = Duration.ofSeconds(4);

    /**
     * Maximum number of tenants flushed concurrently.
     * Default: 8.
     */
    @Builder.Default
    private final int maxConcurrentTenants = 8;
}
