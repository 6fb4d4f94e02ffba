package org.jalrenor.eventing.jfbus.outbox.processor;

import org.jalrenor.eventing.jfbus.outbox.condition.OutboxEnabledCondition;
import org.jalrenor.eventing.jfbus.outbox.condition.OutboxMissingBeanConditions;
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
 * Spring @Configuration for the Quartz Outbox Flush Job.
 * This replaces the Spring-based @Scheduled approach when Quartz is enabled.
 * Configuration is read from application properties.
 * <p>
 * <b>Scheduler Selection:</b>
 * This configuration is active only when the processor is enabled AND
 * {@code jfrog.eventing.outbox.scheduler.type} is set to {@code quartz}.
 * <p>
 * <b>Configuration properties:</b>
 * <ul>
 *   <li>{@code jfrog.eventing.outbox.processor.interval-seconds} - job interval (default: 5)</li>
 * </ul>
 */
@Configuration
@Conditional({
        // Same pair of conditions as the partition lifecycle configuration, so both Quartz jobs
        // switch on and off together.
        OutboxEnabledCondition.class,
        OutboxSchedulerConditions.QuartzProcessorCondition.class
})
public class OutboxFlushJobQuartzConfig {

    // Seconds between fires, default 5. The Spring scheduler reads the same property.
    @Value("${jfrog.eventing.outbox.processor.interval-seconds:5}")
    private int pollIntervalSeconds;

    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxFlushJobQuartz.class)
    public OutboxFlushJobQuartz outboxFlushJob(OutboxOperator outboxOperator) {
        return new OutboxFlushJobQuartz(outboxOperator);
    }

    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxFlushJobDetail.class)
    public JobDetail outboxFlushJobDetail() {
        // storeDurably lets this JobDetail stay registered even while no trigger references it.
        return JobBuilder.newJob(OutboxFlushJobQuartz.class)
                .withIdentity("outboxFlushJob")
                .storeDurably()
                .withDescription("Flushes unpublished events from outbox table to JFBus")
                .build();
    }

    /**
     * Trigger for the flush job.
     * Runs on configured interval (default: every 5 seconds), also when idle.
     */
    @Bean
    @Conditional(OutboxMissingBeanConditions.MissingOutboxFlushJobTrigger.class)
    public Trigger outboxFlushJobTrigger(@Qualifier("outboxFlushJobDetail") JobDetail jobDetail) {
        // SimpleTrigger fires at a fixed rate counted from each fire time, not from completion.
        // With @DisallowConcurrentExecution, a run that outlasts the interval holds back the next
        // fire instead of overlapping it. The Spring path uses fixedDelay instead.
        SimpleScheduleBuilder scheduleBuilder = SimpleScheduleBuilder.simpleSchedule()
                .withIntervalInSeconds(pollIntervalSeconds)
                .repeatForever();

        // startNow means the first flush happens as soon as the scheduler starts.
        return TriggerBuilder.newTrigger()
                .forJob(jobDetail)
                .withIdentity("outboxFlushTrigger")
                .withDescription("Trigger for outboxFlushJob")
                .withSchedule(scheduleBuilder)
                .startNow()
                .build();
    }
}
