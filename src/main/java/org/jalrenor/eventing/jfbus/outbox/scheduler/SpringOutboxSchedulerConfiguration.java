package org.jalrenor.eventing.jfbus.outbox.scheduler;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.condition.OutboxEnabledCondition;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Spring @Scheduled-based scheduler for outbox processing.
 * <p>
 * This is the default scheduler implementation, active when:
 * <ul>
 *   <li>Outbox feature is enabled</li>
 *   <li>Processor is enabled</li>
 *   <li>Scheduler type is SPRING (default)</li>
 *   <li>HA is disabled</li>
 * </ul>
 * <p>
 * Configuration is read from application properties (jfrog.eventing.outbox.*).
 * <p>
 * Supports time-bounded processing via the configured max flush duration.
 */
@Slf4j
@Configuration
@EnableScheduling
@Conditional({
        // Active only in single-pod Spring mode. The HA Spring and Quartz modes exclude this class
        // through these conditions.
        OutboxEnabledCondition.class,
        OutboxSchedulerConditions.SpringSchedulerCondition.class
})
public class SpringOutboxSchedulerConfiguration {

    private final OutboxOperator outboxOperator;
    private final TenantFlushExecutor flushExecutor;

    public SpringOutboxSchedulerConfiguration(OutboxOperator outboxOperator) {
        this.outboxOperator = outboxOperator;
        // The pool is created eagerly at construction and sized once from max concurrent tenants.
        this.flushExecutor = new TenantFlushExecutor(
                "outbox-flush",
                "Spring scheduler",
                outboxOperator.getConfig().getMaxConcurrentTenants()
        );
    }

    @PostConstruct
    public void init() {
        log.info("Using Spring scheduler for outbox processing (single-pod deployment, ha-enabled=false).");
    }

    @PreDestroy
    public void shutdown() {
        // Waits up to 10 seconds for in-flight tenant flushes before forcing interruption.
        flushExecutor.shutdown();
    }

    /**
     * Scheduled task to flush pending outbox events.
     * Interval configured via jfrog.eventing.outbox.processor.interval-seconds property.
     * Initial delay configured via jfrog.eventing.outbox.processor.initial-delay-seconds property.
     */
    @Scheduled(fixedDelayString = "#{${jfrog.eventing.outbox.processor.interval-seconds:5} * 1000}",
               initialDelayString = "#{${jfrog.eventing.outbox.processor.initial-delay-seconds:5} * 1000}")
    public void flushOutboxEvents() {
        // fixedDelay counts from the end of the previous run, so flushes never overlap. For
        // example, a 3-second flush with the default 5 seconds gives 8 seconds between starts.
        flushExecutor.executeFlush(outboxOperator);
    }

    /**
     * Spring scheduler job for partition lifecycle management.
     * <p>
     * Runs every 30 minutes by default (configurable via {@code jfrog.eventing.outbox.partition.lifecycle.interval-minutes}).
     * <p>
     * This method handles partition lifecycle management only. Event publishing is handled
     * by {@link #flushOutboxEvents()}.
     */
    @Scheduled(fixedDelayString = "#{${jfrog.eventing.outbox.partition.lifecycle.interval-minutes:30} * 60000}",
               initialDelayString = "#{${jfrog.eventing.outbox.partition.lifecycle.initial-delay-seconds:60} * 1000}")
    public void managePartitions() {
        // The default fixedDelay is 30 × 60000 = 1,800,000 ms, and the first run starts 60 seconds
        // after startup.
        log.debug("Spring scheduler: executing partition lifecycle job");

        // Tenants run serially on the scheduler thread. Errors are logged per tenant, so the loop
        // continues past a failing tenant.
        List<String> tenants = outboxOperator.getBridgeProvider().getAllTenants();
        for (String tenant : tenants) {
            try {
                outboxOperator.managePartitions(tenant);
            } catch (Exception e) {
                log.error("Spring scheduler: error during partition lifecycle for tenant {}", tenant, e);
            }
        }
    }

}
