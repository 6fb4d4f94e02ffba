package org.jalrenor.eventing.jfbus.outbox.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jalrenor.eventing.jfbus.outbox.configuration.OutboxConfiguration;
import org.jalrenor.eventing.jfbus.outbox.ha.OutboxQuartzValidationConfiguration;
import org.jalrenor.eventing.jfbus.outbox.partition.OutboxPartitionLifecycleQuartzConfiguration;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxFlushJobQuartzConfig;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxProcessorConfiguration;
import org.springframework.context.annotation.Import;

/**
 * Enables Transactional Outbox pattern for JFBus with Quartz-based job scheduling.
 * <p>
 * This composite annotation enables:
 * <ul>
 *   <li>Core outbox infrastructure</li>
 *   <li>Outbox event processor</li>
 *   <li>Quartz-based flush jobs</li>
 *   <li>Quartz partition lifecycle management</li>
 *   <li>Startup validation of the Quartz HA configuration</li>
 * </ul>
 * <p>
 * <b>Configuration from properties (HA-ready):</b>
 * <pre>
 * # Pure Spring (no Spring Boot)
 * org.quartz.jobStore.class=org.quartz.impl.jdbcjobstore.JobStoreTX
 * org.quartz.jobStore.isClustered=true
 * org.quartz.jobStore.clusterCheckinInterval=10000
 * org.quartz.scheduler.instanceId=AUTO
 *
 * # Spring Boot
 * spring.quartz.job-store-type=jdbc
 * spring.quartz.jdbc.initialize-schema=always
 * spring.quartz.properties.org.quartz.jobStore.isClustered=true
 * spring.quartz.properties.org.quartz.scheduler.instanceId=AUTO
 * </pre>
 * <p>
 * <b>Example:</b>
 * <pre>{@code
 * @SpringBootApplication
 * @EnableJfbusOutboxQuartz
 * public class Application {
 *     public static void main(String[] args) {
 *         SpringApplication.run(Application.class, args);
 *     }
 * }
 * }</pre>
 *
 * @see org.jalrenor.eventing.jfbus.outbox.configuration.OutboxConfiguration
 * @see org.jalrenor.eventing.jfbus.outbox.processor.OutboxProcessorConfiguration
 * @see org.jalrenor.eventing.jfbus.outbox.processor.OutboxFlushJobQuartzConfig
 * @see org.jalrenor.eventing.jfbus.outbox.ha.OutboxQuartzHaValidator
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({
    // Each imported configuration applies its own conditions. OutboxQuartzValidationConfiguration,
    // for example, registers beans only when the outbox is enabled and the Quartz scheduler
    // condition matches, so listing it here does not by itself guarantee validation. Unless
    // ha-enabled is true or an explicit mode is set, the resolved mode is DISABLED and the check
    // only logs at debug level.
    OutboxConfiguration.class,
    OutboxProcessorConfiguration.class,
    OutboxFlushJobQuartzConfig.class,
    OutboxPartitionLifecycleQuartzConfiguration.class,
    OutboxQuartzValidationConfiguration.class
})
public @interface EnableJfbusOutboxQuartz {
}
