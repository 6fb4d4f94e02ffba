package org.jalrenor.eventing.jfbus.outbox.scheduler.mt;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.client.JfbusBrokerClient;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.produce.DefaultOutgoingEvent;
import org.jalrenor.jfbus.client.model.EventToReceive;
import org.jalrenor.jfbus.client.model.RegisterConsumerRequest;
import org.jalrenor.jfbus.client.model.RegisterConsumerResponse;
import org.jalrenor.jfbus.client.model.RegisterProducerRequest;
import org.jalrenor.jfbus.client.model.RegisterProducerResponse;

/**
 * Scheduler daemon that partitions Outbox event processing across tenant buckets via JFBus Messaging topics.
 *
 * <p>Tenants are assigned to buckets deterministically ({@code hash(tenantId) % N}), where N is
 * the configured partition count. The full loop for each tenant bucket is:
 *
 * <ol>
 *   <li>Receive a message from the tenant bucket's Outbox Processor Jobs topic</li>
 *   <li>Schedule the processing for the tenant bucket, which for each tenant it manages
 *       does the following:</li>
 *   <ul>
 *     <li>Call {@link OutboxOperator#flushPendingEvents(String, java.time.Instant)} for the
 *         tenant, stopping when the deadline expires</li>
 *     <li>Emit the received message again to the tenant bucket's topic</li>
 *   </ul>
 *   <li>Acknowledge the message</li>
 * </ol>
 *
 * <p><b>Idle tenant backoff:</b> backoff for idle tenants is opt-in via
 * {@link OutboxJobSchedulerConfig#isIdleTenantBackoffEnabled()}.
 *
 * <p><b>Shutdown:</b> {@link #stop()} sets {@code running=false} and interrupts the
 * consumer thread; the current tenant bucket finishes processing its in-progress tenant,
 * then exits at the next checkpoint.
 *
 * <p>The scheduler runs as a single-threaded loop on one virtual thread, using blocking I/O.
 */
@Slf4j
public class OutboxJobScheduler {

    private static final String TENANT_ID_HEADER = "X-JFrog-Tenant-Id";

    private final OutboxJobSchedulerConfig config;
    private final JfbusBrokerClient brokerClient;
    private final OutboxAppBridgeProvider bridgeProvider;
    private final OutboxOperator outboxOperator;
    private final TenantBackoffTracker backoffTracker;

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Volatile because stop reads and clears it from a thread other than the one that started it.
     */
    private volatile Thread schedulerThread;

    // JFBus resource IDs assigned during bootstrap
    private long producerId;
    private long consumerId;
    private int consumerGroupId;

    public OutboxJobScheduler(OutboxJobSchedulerConfig config,
                              JfbusBrokerClient brokerClient,
                              OutboxAppBridgeProvider bridgeProvider,
                              OutboxOperator outboxOperator) {
        config.validate();
        this.config = config;
        // If in multi-tenant mode add tenant id header to every JFBusClient call.
        this.brokerClient = config.isMultiTenantMode()
                ? brokerClient.mutate(Map.of(TENANT_ID_HEADER, config.getMetaTenantId()))
                : brokerClient;
        this.bridgeProvider = bridgeProvider;
        this.outboxOperator = outboxOperator;
        // With backoff disabled, a no-op tracker is used.
        this.backoffTracker = config.isIdleTenantBackoffEnabled()
                ? new TenantBackoffTracker(config.getProcessingIntervalMs(), config.getIdleTenantMaxBackoffMs())
                : TenantBackoffTracker.noOp();
    }

    /**
     * Start the scheduler. Bootstraps JFBus topic/producer/consumer resources and starts the
     * consumer loop on a virtual thread.
     *
     * @throws IllegalStateException if already running
     */
    public void start() {
        // compareAndSet lets only one of several concurrent start calls proceed; the others throw.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("Outbox job scheduler is already running");
        }

        log.info("Starting Outbox job scheduler: namespace={}, partitions={}, processingInterval={}ms, " +
                        "idleTenantBackoff={}, maxBackoff={}ms",
                config.getNamespace(), config.getPartitions(), config.getProcessingIntervalMs(),
                config.isIdleTenantBackoffEnabled(), config.getIdleTenantMaxBackoffMs());

        try {
            bootstrap();
        } catch (Exception e) {
            // Resetting the flag allows start to be called again after a failed bootstrap.
            running.set(false);
            throw new RuntimeException("Failed to bootstrap outbox job scheduler", e);
        }

        // IDs written by bootstrap are visible to the loop because Thread.start happens-before the
        // new thread's actions.
        schedulerThread = Thread.ofVirtual()
                .name("outbox-job-scheduler")
                .start(this::consumerLoop);

        log.info("Outbox job scheduler started successfully");
    }

    /**
     * Stop the scheduler gracefully. Signals the consumer loop to stop, interrupts the thread,
     * and waits for shutdown. Current tenant processing bucket completes before exiting.
     */
    public void stop() {
        // stop is a no-op unless start succeeded, so the consumer closed below always comes from a
        // completed bootstrap.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        log.info("Stopping Outbox job scheduler");

        Thread thread = schedulerThread;
        if (thread != null) {
            // The interrupt wakes the loop from sleepMs so it exits without waiting out the sleep.
            thread.interrupt();
            try {
                // After the timeout, stop continues and closes the consumer even if the loop
                // thread is still running.
                thread.join(10_000); // Wait up to 10s for current tenant bucket to finish
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status, since the exception clears it.
                Thread.currentThread().interrupt();
            }
            schedulerThread = null;
        }

        try {
            brokerClient.closeConsumer(
                    config.getNamespace(),
                    OutboxJobSchedulerConfig.JOB_REQUEST_SUBSCRIPTION_NAME,
                    OutboxJobSchedulerConfig.JOB_REQUEST_TOPIC_NAME,
                    consumerId);
        } catch (Exception e) {
            log.warn("Failed to close JFBus consumer (subscription={}, consumerId={}): {}",
                    OutboxJobSchedulerConfig.JOB_REQUEST_SUBSCRIPTION_NAME, consumerId, e.toString());
        }

        log.info("Outbox job scheduler stopped");
    }

    /**
     * Check if the scheduler is running.
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Bootstrap JFBus resources: create the job request topic, register a producer,
     * subscribe a consumer, and seed K initial job request messages.
     */
    void bootstrap() {
        String namespace = config.getNamespace();
        String topicName = OutboxJobSchedulerConfig.JOB_REQUEST_TOPIC_NAME;
        String subscriptionName = OutboxJobSchedulerConfig.JOB_REQUEST_SUBSCRIPTION_NAME;

        log.info("Creating job request topic: {}/{} with {} partitions",
                namespace, topicName, config.getPartitions());

        // Create topic with configured partitions
        brokerClient.createTopic(namespace, topicName, config.getPartitions());

        // Register producer for the job request topic
        RegisterProducerRequest producerRequest = new RegisterProducerRequest()
                .client("outbox-job-scheduler")
                .name("outbox-job-producer");
        RegisterProducerResponse producerResponse =
                brokerClient.registerProducer(namespace, topicName, producerRequest);
        this.producerId = producerResponse.getProducer();

        log.info("Registered job request producer: producerId={}", producerId);

        // Subscribe consumer to the topic
        RegisterConsumerRequest consumerRequest = new RegisterConsumerRequest();
        consumerRequest.setTopics(List.of(topicName));
        consumerRequest.setWildcard(false);
        // With LATEST, only messages sent after subscribing are delivered. bootstrap subscribes
        // before seedJobRequests runs, so the seeds are received; reversing that order would lose
        // them.
        consumerRequest.setInitialPosition(RegisterConsumerRequest.InitialPositionEnum.LATEST);

        RegisterConsumerResponse consumerResponse =
                brokerClient.subscribe(namespace, subscriptionName, consumerRequest);
        this.consumerId = consumerResponse.getConsumerId();
        this.consumerGroupId = consumerResponse.getConsumerGroupId();

        log.info("Registered job request consumer: consumerId={}, groupId={}",
                consumerId, consumerGroupId);

        // Seed initial job request messages (one per partition)
        seedJobRequests();
    }

    /**
     * Seed K initial job request messages (one per tenant bucket).
     */
    void seedJobRequests() {
        String namespace = config.getNamespace();
        String topicName = OutboxJobSchedulerConfig.JOB_REQUEST_TOPIC_NAME;

        // One seed per partition, keyed 0..N-1, which matches the range assignToTenantBucket
        // returns.
        for (int i = 0; i < config.getPartitions(); i++) {
            String tenantBucketKey = String.valueOf(i);

            DefaultOutgoingEvent<byte[], String> jobRequest = new DefaultOutgoingEvent<>();
            jobRequest.setKey(tenantBucketKey);
            // The payload is empty; the key alone identifies the bucket.
            jobRequest.setValue(new byte[0]);

            brokerClient.send(namespace, topicName, List.of(jobRequest), producerId);
            log.debug("Seeded job request for tenant bucket={}", tenantBucketKey);
        }

        log.info("Seeded {} job request messages (one per tenant bucket)", config.getPartitions());
    }

    /**
     * Main consumer loop. Runs on a dedicated virtual thread, polls JFBus for Outbox
     * Processor Jobs.
     *
     * <p>The full loop is:
     * <ol>
     *   <li>Receive a message from the tenant bucket's Outbox Processor Jobs topic</li>
     *   <li>Schedule the processing for the tenant bucket, which for each tenant it manages
     *       does the following:</li>
     *   <ul>
     *     <li>Call {@link OutboxOperator#flushPendingEvents(String, java.time.Instant)} for the
     *         tenant, stopping when the deadline expires</li>
     *     <li>Emit the received message again to the tenant bucket's topic</li>
     *   </ul>
     *   <li>Acknowledge the message</li>
     * </ol>
     *
     * <p>If an iteration fails (bridge error, operator exception, JFBus error), the loop
     * catches the exception, sleeps, and polls again.
     */
    void consumerLoop() {
        log.info("Job request consumer loop started");

        while (running.get()) {
            try {
                // Sleep to avoid busy-looping on empty polls
                sleepMs(config.getSleepBetweenPollsMs());

                // Re-checked after the sleep so no poll is made once stop has been called.
                if (!running.get()) {
                    break;
                }

                List<EventToReceive> jobRequests = pollJobRequests();

                if (jobRequests.isEmpty()) {
                    // An empty poll loops straight back to the sleep at the top.
                    continue;
                }

                processJobRequestBatch(jobRequests);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.debug("Job request consumer loop interrupted");
                break;
            } catch (Exception e) {
                // A failure while still running is retried after one poll interval. If already
                // stopping, the loop exits instead.
                if (running.get()) {
                    log.error("Error in job request consumer loop, will retry next cycle", e);
                    try {
                        sleepMs(config.getSleepBetweenPollsMs());
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        log.info("Job request consumer loop stopped");
    }

    /**
     * Poll JFBus for Outbox Processor Jobs. Uses the configured poll timeout.
     */
    List<EventToReceive> pollJobRequests() {
        return brokerClient.receive(
                config.getNamespace(),
                OutboxJobSchedulerConfig.JOB_REQUEST_SUBSCRIPTION_NAME,
                consumerId,
                consumerGroupId,
                Duration.ofMillis(config.getPollTimeoutMs()),
                10000,
                null,
                Duration.ofMillis(config.getAckTimeoutMs()));
    }

    /**
     * Process an entire job request batch: flush tenants for ALL tenant buckets
     * in the batch, then re-emit and acknowledge as a unit.
     *
     * <p>The batch collects the distinct tenant bucket keys from all messages, processes each
     * as a full flush cycle (all tenants in the bucket with deadline), enforces the processing
     * window constraint (sleep for remaining time), then re-emits all bucket keys and
     * acknowledges the batch in a single pass.
     */
    void processJobRequestBatch(List<EventToReceive> jobRequests) {
        long batchStartTime = System.currentTimeMillis();

        // Collect distinct bucket keys from messages in this batch.
        Set<String> tenantBucketKeys = jobRequests.stream()
                .map(jr -> jr.getKey().toString())
                .collect(Collectors.toSet());

        // Process all tenants in each tenant bucket with a shared deadline.
        for (String tenantBucketKey : tenantBucketKeys) {
            processTenantBucket(tenantBucketKey);
        }

        // Sleep for the remaining processing window before re-emitting.
        long elapsed = System.currentTimeMillis() - batchStartTime;
        // Each cycle takes at least one processing interval. For example, an interval of 5000 ms
        // with 1200 ms elapsed sleeps 3800 ms. If the buckets took longer than the interval, there
        // is no sleep.
        long remainingSleep = config.getProcessingIntervalMs() - elapsed;
        if (remainingSleep > 0) {
            try {
                sleepMs(remainingSleep);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupted wait returns without re-emitting or acknowledging, leaving the
                // batch unacknowledged.
                return;
            }
        }

        // Once stopping, no new job messages are emitted and nothing is acknowledged.
        if (!running.get()) {
            return;
        }

        // Re-emit all bucket keys. If any re-emit fails, skip ack for the entire
        // batch — JFBus redelivers everything after ackTimeout.
        boolean allReEmitsSucceeded = true;
        for (String tenantBucketKey : tenantBucketKeys) {
            // Every key is attempted even after a failure; a single failure is enough to withhold
            // the ack.
            if (!reEmitJobRequest(tenantBucketKey)) {
                allReEmitsSucceeded = false;
            }
        }

        if (!allReEmitsSucceeded) {
            log.warn("One or more job request re-emits failed — skipping ack for entire batch. " +
                    "JFBus will redeliver after ackTimeout ({}ms).", config.getAckTimeoutMs());
            return;
        }

        // Ack comes only after every re-emit succeeded. The next job message for each bucket then
        // exists before the current one is acknowledged, so a bucket's chain is never left without
        // a message.
        acknowledgeJobRequestBatch(jobRequests);
    }

    /**
     * Process all tenants assigned to a tenant bucket: flush pending events for each
     * active tenant, respecting the deadline.
     */
    void processTenantBucket(String tenantBucketKey) {
        int tenantBucket;
        try {
            // Keys are the decimal indexes written by seedJobRequests. An unparsable key only
            // skips processing; the batch still re-emits and acknowledges it.
            tenantBucket = Integer.parseInt(tenantBucketKey);
        } catch (NumberFormatException e) {
            log.warn("Invalid tenant bucket key '{}', expected integer", tenantBucketKey);
            return;
        }

        int numTenantBuckets = config.getPartitions();
        List<String> allTenants = bridgeProvider.getAllTenants();

        List<String> myTenants = allTenants.stream()
                .filter(t -> t != null
                        && assignToTenantBucket(t, numTenantBuckets) == tenantBucket)
                .toList();

        if (myTenants.isEmpty()) {
            log.debug("No tenants assigned to tenant bucket {}", tenantBucket);
            return;
        }

        // Deadline matches the enforced processing window.
        Instant deadline = Instant.now().plus(Duration.ofMillis(config.getProcessingIntervalMs()));

        int skipped = 0;
        for (String tenant : myTenants) {
            if (!running.get()) {
                log.debug("Scheduler stopping, aborting tenant processing");
                break;
            }

            // Check backoff — skip idle tenants whose backoff hasn't expired.
            if (!backoffTracker.shouldProcess(tenant)) {
                skipped++;
                continue;
            }

            processTenant(tenant, deadline);
        }

        log.debug("Processed {}/{} tenants in bucket {} ({} idle, backed off)",
                myTenants.size() - skipped, myTenants.size(), tenantBucket, skipped);
    }

    /**
     * Flush pending events for a single tenant and update backoff state.
     * Failures are logged but do not halt iteration over other tenants.
     */
    void processTenant(String tenant, Instant deadline) {
        try {
            int processed = outboxOperator.flushPendingEvents(tenant, deadline);
            // Only a flush that processed at least one event counts as activity for backoff.
            backoffTracker.recordResult(tenant, processed > 0);
            if (processed > 0) {
                log.debug("Processed {} outbox events for tenant {}", processed, tenant);
            }
        } catch (Exception e) {
            // A tenant with persistent errors (e.g., bridge failures) stays out of backoff,
            // preventing systematic skipping. The error is logged for observability.
            backoffTracker.recordResult(tenant, true);
            log.warn("Tenant {} processing failed, will retry next cycle: {}", tenant, e.getMessage());
        }
    }

    /**
     * Re-emit the job request message to the JFBus topic for the next cycle.
     *
     * @return true if the re-emit succeeded, false if it failed.
     */
    boolean reEmitJobRequest(String tenantBucketKey) {
        try {
            DefaultOutgoingEvent<byte[], String> jobRequest = new DefaultOutgoingEvent<>();
            jobRequest.setKey(tenantBucketKey);
            jobRequest.setValue(new byte[0]);

            brokerClient.send(config.getNamespace(), OutboxJobSchedulerConfig.JOB_REQUEST_TOPIC_NAME,
                    List.of(jobRequest), producerId);
            log.debug("Re-emitted job request for tenant bucket={}", tenantBucketKey);
            return true;
        } catch (Exception e) {
            // During shutdown the producer or broker client may already be closed — this is expected.
            if (running.get() && !Thread.currentThread().isInterrupted()) {
                log.error("Failed to re-emit job request for tenant bucket={}", tenantBucketKey, e);
            } else {
                log.debug("Skipping job request re-emit for tenant bucket={} during shutdown", 
                        tenantBucketKey, e);
            }
            return false;
        }
    }

    /**
     * Acknowledge a batch of job request messages, grouped by partition.
     *
     * <p>JFBus Messaging acks per-partition: each ack covers a contiguous range from the
     * consumer's current position on that partition up to the specified eventId. Events
     * are sorted by ID within each partition; only the last (highest ID) matters since
     * acknowledging it implicitly covers all prior events in that partition.
     */
    void acknowledgeJobRequestBatch(List<EventToReceive> jobRequests) {
        // Group events by partition — each partition is acked independently.
        Map<Integer, List<EventToReceive>> byPartition = jobRequests.stream()
                .collect(Collectors.groupingBy(EventToReceive::getPartition));

        // groupingBy creates a group only for a partition that has events, so every list is
        // non-empty.
        for (var entry : byPartition.entrySet()) {
            int partition = entry.getKey();
            List<EventToReceive> partitionEvents = entry.getValue();

            // Only the last event (highest ID) matters: acknowledging it implicitly
            // covers all prior events in this partition's range.
            partitionEvents.sort(Comparator.comparingLong(EventToReceive::getId));
            // Partitions are acknowledged independently, and only this highest ID is sent for each
            // one.
            EventToReceive lastInPartition = partitionEvents.get(partitionEvents.size() - 1);

            try {
                brokerClient.acknowledge(
                        config.getNamespace(),
                        OutboxJobSchedulerConfig.JOB_REQUEST_SUBSCRIPTION_NAME,
                        consumerId,
                        OutboxJobSchedulerConfig.JOB_REQUEST_TOPIC_NAME,
                        partition,
                        lastInPartition.getId(),
                        true,
                        false);
            } catch (Exception e) {
                // A failed ack is only logged. The re-emits for this batch were already sent.
                log.error("Failed to acknowledge job request: partition={}, eventId={}: {}",
                        partition, lastInPartition.getId(), e.getMessage());
            }
        }
    }

    /**
     * Assign a tenant to a tenant bucket using Java's {@link String#hashCode()} with the
     * sign bit cleared: {@code (hash & 0x7fffffff) % numTenantBuckets}. The same tenant ID
     * always maps to the same tenant bucket (stable assignment).
     */
    static int assignToTenantBucket(String tenantId, int numTenantBuckets) {
        // Clearing the sign bit keeps the result in 0..numTenantBuckets-1 even for negative hash
        // codes, including Integer.MIN_VALUE. For example, a hash of -5 becomes 2147483643, and
        // 2147483643 % 4 = 3. A bucket count of zero throws ArithmeticException.
        return (tenantId.hashCode() & 0x7fffffff) % numTenantBuckets;
    }

    /**
     * Sleep for the specified duration in milliseconds.
     */
    void sleepMs(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
