/*
 * Schedules partition lifecycle work under Quartz when the outbox is enabled, the processor is
 * enabled and the scheduler type resolves to QUARTZ. It registers a job bean, a durable JobDetail
 * and a repeating trigger bound to that detail, and each is skipped when its missing-bean
 * condition finds that the application supplied one. On each firing the job asks the bridge
 * provider for all tenants and calls managePartitions once per tenant.
 */
package org.jalrenor.eventing.jfbus.outbox.partition;

import org.jalrenor.eventing.jfbus.outbox.condition.OutboxEnabledCondition;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxMissingBeanConditions;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.jalrenor.eventing.jfbus.outbox.scheduler.OutboxSchedulerConditions;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Quartz configuration for the Partition Lifecycle Job.
 * Activated when processor is enabled and scheduler type is QUARTZ.
 */
@Configuration
@Conditional({
        // Both conditions must match; a blank or unknown scheduler.type resolves to SPRING, which
        // leaves this configuration off.
        OutboxEnabledCondition.class,
        OutboxSchedulerConditions.QuartzProcessorCondition.class
})
public class OutboxPartitionLifecycleQuartzConfiguration {

    // Minutes between lifecycle runs; without the property this is 30.
    @Value("${jfrog.eventing.outbox.partition.lifecycle.interval-minutes:30}")
    private int lifecycleIntervalMinutes;

    /**
     * Job bean for partition lifecycle management.
     * The job automatically iterates over all tenants from the bridge provider.
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxPartitionsLifecycleJobQuartz.class)
    public OutboxPartitionsLifecycleJobQuartz outboxPartitionsLifeCycleJob(OutboxOperator outboxOperator) {
        // The job catches exceptions per tenant, so one tenant failing does not stop the remaining
        // tenants in that run.
        return new OutboxPartitionsLifecycleJobQuartz(outboxOperator);
    }

    /**
     * JobDetail for the partition lifecycle job.
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxPartitionsLifeCycleJobDetail.class)
    public JobDetail outboxPartitionsLifeCycleJobDetail() {
        // storeDurably keeps this JobDetail stored in the scheduler even when no trigger points at
        // it.
        return JobBuilder.newJob(OutboxPartitionsLifecycleJobQuartz.class)
                .withIdentity("outboxPartitionsLifeCycleJob")
                .storeDurably()
                .withDescription("Manages outbox table partition lifecycle (create/drop)")
                .build();
    }

    /**
     * Trigger for the partition lifecycle job.
     * Runs on configured interval (default: 30 minutes).
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxPartitionsLifeCycleJobTrigger.class)
    public Trigger outboxPartitionsLifeCycleJobTrigger(
            @Qualifier("outboxPartitionsLifeCycleJobDetail") JobDetail jobDetail) {
        // With the default of 30, the job fires every 30 minutes with no end count.
        SimpleScheduleBuilder scheduleBuilder = SimpleScheduleBuilder.simpleSchedule()
                .withIntervalInMinutes(lifecycleIntervalMinutes)
                .repeatForever();

        // The Qualifier picks this detail rather than the flush job's detail, and startNow makes
        // the first run immediate instead of one interval later.
        return TriggerBuilder.newTrigger()
                .forJob(jobDetail)
                .withIdentity("outboxPartitionsLifeCycleTrigger")
                .withDescription("Trigger for outboxPartitionsLifeCycleJob")
                .withSchedule(scheduleBuilder)
                .startNow()
                .build();
    }
}
