package org.jalrenor.eventing.jfbus.outbox.scheduler;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.client.JfbusBrokerRestClient;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxEnabledCondition;
import org.jalrenor.eventing.jfbus.outbox.lock.OutboxDistributedLock;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.outbox.scheduler.mt.OutboxJobScheduler;
import org.jalrenor.eventing.jfbus.outbox.scheduler.mt.OutboxJobSchedulerConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.client.RestClient;

/**
 * Broker-driven HA scheduler for outbox processing, active when the outbox is enabled, the
 * processor is enabled, the scheduler type is SPRING and ha-enabled is true.
 * <p>
 * Flushing is driven by {@link OutboxJobScheduler}: each pod consumes job requests from a shared
 * topic, one per tenant bucket, so a bucket is flushed by one pod at a time. Partitions are managed
 * on the same schedule as {@link SpringOutboxSchedulerConfiguration}, under the application's
 * {@link OutboxDistributedLock} so that one pod at a time does it.
 */
@Slf4j
@Configuration
@EnableScheduling
@Conditional({
        OutboxEnabledCondition.class,
        OutboxSchedulerConditions.SpringHaSchedulerCondition.class
})
public class SpringHaOutboxSchedulerConfiguration {

    private static final String PARTITIONS_LOCK_NAME = "manage-partitions";

    private final OutboxOperator outboxOperator;
    private final OutboxDistributedLock distributedLock;

    public SpringHaOutboxSchedulerConfiguration(OutboxOperator outboxOperator, OutboxDistributedLock distributedLock) {
        this.outboxOperator = outboxOperator;
        this.distributedLock = distributedLock;
    }

    @Bean
    public OutboxJobSchedulerConfig outboxJobSchedulerConfig(
            @Value("${jfrog.eventing.outbox.scheduler.namespace:${spring.application.name:}}") String namespace,
            @Value("${jfrog.eventing.outbox.scheduler.meta-tenant-id:}") String metaTenantId,
            @Value("${jf.shared.multitenant.enabled:false}") boolean multiTenantEnabled) {
        return OutboxJobSchedulerConfig.builder()
                .namespace(namespace)
                .metaTenantId(metaTenantId)
                .multiTenantEnabled(multiTenantEnabled)
                .build();
    }

    @Bean(initMethod = "start", destroyMethod = "stop")
    public OutboxJobScheduler outboxJobScheduler(
            OutboxJobSchedulerConfig config,
            @Value("${jfrog.eventing.jfbus.server-url:http://localhost:8057/}") String brokerUrl) {
        log.info("Using broker-driven HA scheduler for outbox processing (ha-enabled=true), broker URL: {}", brokerUrl);
        JfbusBrokerRestClient brokerClient = new JfbusBrokerRestClient(RestClient.builder().baseUrl(brokerUrl).build());
        return new OutboxJobScheduler(config, brokerClient, outboxOperator.getBridgeProvider(), outboxOperator);
    }

    @Scheduled(fixedDelayString = "#{${jfrog.eventing.outbox.partition.lifecycle.interval-minutes:30} * 60000}",
               initialDelayString = "#{${jfrog.eventing.outbox.partition.lifecycle.initial-delay-seconds:60} * 1000}")
    public void managePartitions() {
        boolean ran = distributedLock.executeWithLock(PARTITIONS_LOCK_NAME, () -> {
            List<String> tenants = outboxOperator.getBridgeProvider().getAllTenants();
            for (String tenant : tenants) {
                try {
                    outboxOperator.managePartitions(tenant);
                } catch (Exception e) {
                    log.error("HA scheduler: error during partition lifecycle for tenant {}", tenant, e);
                }
            }
        });
        if (!ran) {
            log.debug("HA scheduler: partition lifecycle lock held by another pod, skipping");
        }
    }
}
