package org.jalrenor.eventing.jfbus.outbox.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jalrenor.eventing.jfbus.outbox.configuration.OutboxConfiguration;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxProcessorConfiguration;
import org.jalrenor.eventing.jfbus.outbox.scheduler.SpringHaOutboxSchedulerConfiguration;
import org.springframework.context.annotation.Import;

/**
 * Enables Transactional Outbox pattern for JFBus with High Availability (HA) support.
 * <p>
 * This composite annotation imports the core outbox configuration, the outbox event processor
 * and the Spring-scheduled HA outbox scheduler.
 * <p>
 * For Quartz-based scheduling, use {@link EnableJfbusOutboxQuartz} instead.
 * <p>
 * <b>Example:</b>
 * <pre>{@code
 * @SpringBootApplication
 * @EnableJfbusOutboxHa
 * public class Application {
 *     public static void main(String[] args) {
 *         SpringApplication.run(Application.class, args);
 *     }
 * }
 * }</pre>
 *
 * @see EnableJfbusOutboxQuartz
 * @see org.jalrenor.eventing.jfbus.outbox.configuration.OutboxConfiguration
 * @see org.jalrenor.eventing.jfbus.outbox.scheduler.SpringHaOutboxSchedulerConfiguration
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({
    // Only the scheduler configuration differs from EnableJfbusOutboxQuartz; the first two imports
    // are shared. Nothing here imports the Quartz HA validation, so this variant never runs that
    // startup check.
    OutboxConfiguration.class,
    OutboxProcessorConfiguration.class,
    SpringHaOutboxSchedulerConfiguration.class
})
public @interface EnableJfbusOutboxHa {
}
