package org.jalrenor.eventing.jfbus.outbox.processor;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxDataAccessor;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dto.EventRecord;
import org.jalrenor.eventing.jfbus.outbox.exception.OutboxException;
import org.jalrenor.eventing.jfbus.outbox.mapper.MessageToEventRecordConverter;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistration;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.jfbus.client.api.EventsApi;
import org.jalrenor.jfbus.client.model.EventToSend;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientResponseException;

/**
 * Coordinates the outbox operations including event reading, publishing, and partition management.
 * <p>
 * Thread-safe: can be safely called from multiple threads concurrently.
 */
@Slf4j
public class OutboxOperator {

    /**
     * HTTP status for an oversized request. Batches rejected with it are deleted rather than
     * retried.
     */
    private static final int PAYLOAD_TOO_LARGE = 413;

    private final EventsApi eventsApi;
    @Getter
    private final OutboxOperatorConfig config;
    private final ProducerRegistry producerRegistry;
    @Getter
    private final OutboxAppBridgeProvider bridgeProvider;

    /**
     * Events larger than this threshold (in bytes) will be compressed.
     * Set to 0 (default, disabled).
     */
    private long minCompressSize = 0;

    // Cache DAOs per database type, (stateless instances)
    private final ConcurrentHashMap<DatabaseType, OutboxSqlDialect> dialectCache = new ConcurrentHashMap<>();
    /**
     * Both caches are keyed only by database type. Every tenant whose bridge reports the same type
     * shares one dialect and one accessor, built with the configured table name.
     */
    private final ConcurrentHashMap<DatabaseType, OutboxDataAccessor> accessorCache = new ConcurrentHashMap<>();

    /**
     * Creates a new OutboxOperator with the given configuration.
     *
     * @param eventsApi       the events API for publishing events to JFBus
     * @param config          the operator configuration
     * @param producerRegistry the producer registry for managing producers
     * @param bridgeProvider  the bridge provider for resolving per-tenant database bridges (required)
     */
    public OutboxOperator(EventsApi eventsApi, OutboxOperatorConfig config,
                                    ProducerRegistry producerRegistry, OutboxAppBridgeProvider bridgeProvider) {
        this.eventsApi = eventsApi;
        this.config = config;
        this.producerRegistry = producerRegistry;
        this.bridgeProvider = bridgeProvider;
    }

    /**
     * Sets the minimum size threshold for compression.
     * Events larger than this value (in bytes) will be stored compressed.
     *
     * @param minCompressSize threshold in bytes (0 = disabled)
     */
    public void setMinCompressSize(long minCompressSize) {
        this.minCompressSize = minCompressSize;
    }

    /**
     * Returns the current minimum compression threshold.
     *
     * @return the threshold in bytes, or 0 if compression is disabled
     */
    public long getMinCompressSize() {
        return minCompressSize;
    }

    /**
     * Resolves the database bridge for a tenant.
     *
     * @param tenant the tenant ID
     * @return the database bridge for the tenant
     */
    private OutboxDatabaseBridge resolveBridge(String tenant) {
        return bridgeProvider.getBridge(tenant).getDatabaseBridge();
    }

    /**
     * Gets the cached dialect for a bridge.
     *
     * @param bridge the database bridge
     * @return the cached dialect
     */
    private OutboxSqlDialect getDialect(OutboxDatabaseBridge bridge) {
        return dialectCache.computeIfAbsent(bridge.getDatabaseType(), dbType ->
                OutboxSqlDialect.forDatabaseType(dbType, config.getTableName()));
    }

    /**
     * Gets the cached data accessor for a bridge.
     *
     * @param bridge the database bridge
     * @return the cached data accessor
     */
    private OutboxDataAccessor getAccessor(OutboxDatabaseBridge bridge) {
        // The dialect lookup inside this lambda writes to dialectCache, not to this map, so the
        // nested computeIfAbsent never updates the map being computed.
        return accessorCache.computeIfAbsent(bridge.getDatabaseType(), dbType ->
                new OutboxDataAccessor(getDialect(bridge), config.getTableName()));
    }

    /**
     * Returns the data accessor for a specific tenant.
     *
     * @param tenant the tenant ID
     * @return the data accessor for the tenant
     */
    public OutboxDataAccessor getDataAccessor(String tenant) {
        return getAccessor(resolveBridge(tenant));
    }

    /**
     * Flushes outbox events to JFBus by reading from the database and publishing them
     * in topic-grouped batches.
     *
     * @param tenant       the tenant ID
     * @param deadline     optional deadline for processing; if null, no time limit
     * @return the number of events successfully published
     */
    public int flushPendingEvents(String tenant, Instant deadline) {
        var bridge = resolveBridge(tenant);
        int totalProcessed = 0;
        int batchCount = 0;

        while (true) {
            // The deadline is checked only between batches. A batch started before the deadline,
            // including its retry sleeps, can finish after it.
            if (deadline != null && Instant.now().isAfter(deadline)) {
                log.debug("Deadline reached for tenant {}, processed {} events in {} batches. Remaining events will be processed in the next run.",
                        tenant, totalProcessed, batchCount);
                break;
            }
            try {
                // Zero means either the outbox is empty or every retry ended without publishing
                // anything. Either way the loop stops.
                int processed = processWithRetry(bridge);
                if (processed == 0) {
                    break; // No more events to process
                }
                totalProcessed += processed;
                batchCount++;
            } catch (Exception e) {
                log.error("Failed to process outbox batch {}: {}", batchCount + 1, e.getMessage());
                break;
            }
        }

        if (batchCount > 1) {
            log.debug("Processed {} batches in this invocation", batchCount);
        }

        return totalProcessed;
    }

    /**
     * Result of a write operation to the outbox.
     *
     * @param insertedCount the number of events successfully inserted
     * @param timestamp     the timestamp when the events were written
     */
    public record WriteResult(int insertedCount, Instant timestamp) {
        /**
         * Uses the current time, since nothing was written.
         */
        public static WriteResult empty() {
            return new WriteResult(0, Instant.now());
        }
    }

    /**
     * Writes multiple events to the outbox in a single batch operation.
     *
     * @param tenant    the tenant ID
     * @param topicName the topic name
     * @param namespace the topic namespace
     * @param events    the list of events to write
     * @return a WriteResult containing the count of inserted events and the write timestamp
     */
    public WriteResult write(String tenant, String topicName, String namespace,
                                              List<? extends OutgoingEvent<?, ?>> events) {

        if (events == null || events.isEmpty()) {
            log.debug("No events to write");
            return WriteResult.empty();
        }

        var bridge = resolveBridge(tenant);
        // Taken before the insert, so the timestamp never falls after the rows are written.
        Instant timestamp = Instant.now();

        var accessor = getAccessor(bridge);

        // With minCompressSize at 0, every payload is stored uncompressed.
        List<EventRecord> records = MessageToEventRecordConverter.fromOutgoingEvents(events, minCompressSize);
        accessor.insertEvents(bridge, topicName, namespace, tenant, records);
        log.debug("Wrote {} events to outbox for topic {}.{}", events.size(), namespace, topicName);

        // The count is the size of the input list, not a value reported by the insert.
        return new WriteResult(events.size(), timestamp);
    }

    /**
     * Initializes the outbox schema (table and indexes) for a tenant's database,
     * using the configured partition size.
     *
     * @param tenant the tenant ID
     */
    public void initializeSchema(String tenant) {
        var bridge = resolveBridge(tenant);
        var accessor = getAccessor(bridge);
        accessor.initialize(bridge, config.getPartitionSizeHours());
    }

    /**
     * Executes partition lifecycle management operations: create future partitions,
     * manage empty partitions, and delete partitions outside retention.
     *
     * @param tenant the tenant ID
     * @return true if any partition was created
     */
    public boolean managePartitions(String tenant) {
        var bridge = resolveBridge(tenant);
        var accessor = getAccessor(bridge);

        if (!accessor.isPartitioningSupported()) {
            log.debug("Partitioning is not supported for the current database type, skipping");
            return false;
        }

        log.debug("Executing partition lifecycle management");
        boolean anyOperation = false;

        try {
            int futurePartitionsCount = config.getFuturePartitionsCount();

            // The bound is inclusive, so the current partition plus futurePartitionsCount later
            // ones are requested. With a size of 6 hours and a count of 2 this means now, now+6h
            // and now+12h, which is three calls.
            for (int i = 0; i <= futurePartitionsCount; i++) {
                Instant partitionTime = Instant.now()
                        .plus(Duration.ofHours((long) i * config.getPartitionSizeHours()));

                boolean created = accessor.createPartitionForTime(
                        bridge, partitionTime, config.getPartitionSizeHours());
                // Only creations set the return value. Deletions below never change it.
                anyOperation |= created;
            }

            // The count is read once. The retention step receives it minus the empty partitions
            // just dropped, so those are not counted again.
            int partitionCount = accessor.getPartitionsCount(bridge);
            int emptyDropped = accessor.deleteEmptyExpiredPartitions(bridge, partitionCount, config.getEmptyPartitionGracePeriodHours(), config.getPartitionDropTimeoutSeconds());

            checkPartitionHealth(bridge, accessor);

            accessor.deleteOldPartitionsIfNeeded(bridge, config.getPartitionRetentionHours(), config.getPartitionDropTimeoutSeconds(), partitionCount - emptyDropped);
            log.debug("Partition lifecycle management completed successfully");
            return anyOperation;
        } catch (Exception e) {
            log.error("Error during partition lifecycle management", e);
            // Rethrown after logging so the caller sees the failure. Partitions created earlier in
            // this call stay in place.
            throw e;
        }
    }

    /**
     * Checks health of the current partition and logs a warning when it expires in one hour.
     *
     * @param bridge   the database bridge
     * @param accessor the data accessor
     */
    private void checkPartitionHealth(OutboxDatabaseBridge bridge, OutboxDataAccessor accessor) {
        var timeUntilExpiry = accessor.getTimeUntilCurrentPartitionExpiry(bridge);

        // toHours truncates, so the warning fires only when 60 to 119 minutes remain.
        if (timeUntilExpiry.toHours() == 1L) {
            log.warn("Outbox partition expiring in {} hours. Ensure managePartitions() job is running.",
                    timeUntilExpiry.toHours());
        }
    }

    /**
     * Processes outbox events with retry logic for handling transient failures.
     *
     * @param bridge the database bridge
     * @return the number of events successfully processed
     */
    private int processWithRetry(OutboxDatabaseBridge bridge) {
        int attempt = 0;
        int totalProcessed = 0;
        Exception lastException = null;
        var accessor = getAccessor(bridge);

        while (attempt < config.getMaxRetries()) {
            attempt++;
            try {
                int processed = processBatch(bridge, accessor);
                // Any positive count returns at once, even if other topic groups in the batch
                // failed. Those records stay and are fetched again later.
                if (processed > 0) {
                    totalProcessed += processed;
                    return totalProcessed;
                }

                // Processed 0 events — either no events exist or all failed.
                boolean hasRemainingEvents = !accessor.fetchEvents(bridge, 1).isEmpty();
                // A one-row probe tells an empty outbox apart from one where every group failed.
                // Records deleted after a 409 or 413 are not counted as processed, so a batch made
                // only of them also reaches this check.
                if (!hasRemainingEvents) {
                    return totalProcessed; // Nothing left in the outbox
                }

                // Events exist but none were published successfully; count as a failed attempt.
                lastException = new RuntimeException("Failed to process any events from outbox");
                log.warn("Outbox processing attempt {} of {} failed: no events were successfully processed",
                        attempt, config.getMaxRetries());
            } catch (Exception e) {
                lastException = e;
                log.warn("Outbox processing attempt {} of {} failed with exception: {}",
                        attempt, config.getMaxRetries(), e.getMessage());
            }

            // No sleep follows the final attempt.
            if (attempt < config.getMaxRetries()) {
                Duration backoff = calculateBackoff(attempt);
                log.info("Retrying outbox processing in {}", backoff);
                try {
                    Thread.sleep(backoff.toMillis());
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before wrapping, so callers further up can
                    // still see it. flushPendingEvents catches this and stops its loop.
                    Thread.currentThread().interrupt();
                    throw new OutboxException("Outbox processing interrupted", ie);
                }
            }
        }

        log.error("Outbox processing failed after {} attempts. Events remain in outbox and will be retried. Last error: {}",
                config.getMaxRetries(), lastException != null ? lastException.getMessage() : "unknown");
        // After the retries are used up this returns 0 instead of throwing, which ends the
        // flushPendingEvents loop.
        return totalProcessed;
    }

    /**
     * Processes a single batch of outbox events.
     *
     * @param bridge   the database bridge
     * @param accessor the data accessor
     * @return the number of events successfully processed
     */
    private int processBatch(OutboxDatabaseBridge bridge, OutboxDataAccessor accessor) {
        List<EventRecord> events = accessor.fetchEvents(bridge, config.getBatchSize());

        if (events.isEmpty()) {
            log.debug("No events to process in outbox");
            return 0;
        }

        log.debug("Fetched {} events from outbox for processing", events.size());

        // Group events by tenant, namespace and topic
        Map<TopicKey, List<EventRecord>> eventsByTopic = groupEventsByTopic(events);

        int totalFlushed = 0;

        // HashMap iteration gives no fixed topic order. A failure in one group does not stop the
        // groups after it.
        for (var entry : eventsByTopic.entrySet()) {
            TopicKey topicKey = entry.getKey();
            List<EventRecord> topicRecords = entry.getValue();

            try {
                flushEventsToTopic(topicKey, topicRecords);
                // The records are counted before the delete, so an OutboxException from the delete
                // still counts them as published.
                totalFlushed += topicRecords.size();

                log.debug("Flushed {} events to topic {}", topicRecords.size(), topicKey);
                // Deleting only after publish returns means a failure between the two steps
                // republishes these events: delivery is at least once.
                accessor.deleteEvents(bridge, topicRecords);

            } catch (HttpClientErrorException.Conflict e) {
                // Topic doesn't exist, delete events to avoid infinite retry loop
                log.warn("Topic {} does not exist, deleting {} events to avoid infinite retry",
                        topicKey, topicRecords.size());
                // Records deleted here are not added to totalFlushed.
                accessor.deleteEvents(bridge, topicRecords);
            } catch (ResourceAccessException e) {
                // JFBus not reachable, keep events for retry
                log.warn("JFBus not reachable when flushing {} events to topic {}, will retry: {}",
                        topicRecords.size(), topicKey, e.getMessage());
            } catch (RestClientResponseException e) {
                // 409 is caught by the Conflict handler above, so this branch sees every other
                // response status.
                if (e.getStatusCode().value() == PAYLOAD_TOO_LARGE) {
                    // Batch too large (413), delete to avoid infinite retry
                    log.warn("Payload too large (413) for topic {}, deleting {} events to avoid infinite retry: {}",
                            topicKey, topicRecords.size(), e.getMessage());
                    accessor.deleteEvents(bridge, topicRecords);
                } else {
                    // Other HTTP errors, keep for retry
                    log.warn("JFBus returned error {} when flushing {} events to topic {}, will retry: {}",
                            e.getStatusCode(), topicRecords.size(), topicKey, e.getMessage());
                }
            } catch (OutboxException e) {
                // Delete failed after publish succeeded; events will be re-published on the next run
                log.error("Failed to delete sent events from topic {}: {}", topicKey, e.getMessage());
            } catch (Exception e) {
                // Unexpected errors, keep for retry
                log.warn("Unexpected error flushing to {}, will retry: {}", topicKey, e.getMessage());
            }
        }

        return totalFlushed;
    }

    /**
     * Groups events by their topic key.
     *
     * @param events the events to group
     * @return map of topic key to event records
     */
    private Map<TopicKey, List<EventRecord>> groupEventsByTopic(List<EventRecord> events) {
        Map<TopicKey, List<EventRecord>> grouped = new HashMap<>();

        for (EventRecord event : events) {
            // The key includes the tenant stored on each record. One fetched batch can therefore
            // span several tenants, and each one gets its own producer and publish call.
            TopicKey key = new TopicKey(event.getNamespace(), event.getTopicName(), event.getTenantForMT());
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(event);
        }

        return grouped;
    }

    /**
     * Flushes events to a specific topic.
     *
     * @param topicKey the topic key
     * @param events   the events to flush
     */
    private void flushEventsToTopic(TopicKey topicKey, List<EventRecord> events) {
        log.debug("Registering producer for topic {}", topicKey);

        // The producer is looked up for each topic group on every flush. Whether a registration is
        // reused is decided by the registry.
        ProducerRegistration producer = producerRegistry.getOrRegister(
                topicKey.namespace(), topicKey.topicName(), topicKey.tenant());

        log.debug("Producer registered: producerId={}, topicId={}, partitions={}",
                producer.producerId(), producer.topicId(), producer.partitions());

        List<EventToSend> eventsToSend = EventRecordToEventToSendConverter.convert(events);

        log.debug("Publishing {} events to topic {} with producerId={}",
                eventsToSend.size(), topicKey, producer.producerId());

        eventsApi.publishEvents(topicKey.namespace(), topicKey.topicName(), eventsToSend, producer.producerId(), topicKey.tenant());
    }

    /**
     * Calculates the backoff duration for the given retry attempt using exponential backoff.
     *
     * @param attempt the current retry attempt number (1-based)
     * @return the backoff duration
     */
    private Duration calculateBackoff(int attempt) {
        long baseDelayMs = config.getRetryBackoff().toMillis();
        // With a 200 ms base, attempt 1 waits 200 ms, attempt 2 waits 400 ms and attempt 3 waits
        // 800 ms, up to maxRetryBackoff. Math.pow works in double, so a very large value saturates
        // at Long.MAX_VALUE before the cap instead of wrapping negative.
        long delayMs = (long) (baseDelayMs * Math.pow(2, attempt - 1));
        long maxDelayMs = config.getMaxRetryBackoff().toMillis();
        return Duration.ofMillis(Math.min(delayMs, maxDelayMs));
    }

    /**
     * Composite key for grouping events by topic.
     */
    private record TopicKey(String namespace, String topicName, String tenant) {
    }
}
