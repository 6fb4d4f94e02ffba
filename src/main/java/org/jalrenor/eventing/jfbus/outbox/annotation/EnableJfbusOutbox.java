package org.jalrenor.eventing.jfbus.outbox.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jalrenor.eventing.jfbus.outbox.configuration.OutboxConfiguration;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxProcessorConfiguration;
import org.jalrenor.eventing.jfbus.outbox.scheduler.SpringOutboxSchedulerConfiguration;
import org.springframework.context.annotation.Import;

/**
 * Enables JFBus outbox event handling in the application.
 * Import this annotation on a {@code @Configuration} class to activate
 * outbox publishing and outbox job scheduling.
 *
 * <pre>{@code
 * @EnableJfbusOutbox
 * @Configuration
 * public class MyConfiguration {
 * }
 * }</pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({OutboxConfiguration.class, OutboxProcessorConfiguration.class, SpringOutboxSchedulerConfiguration.class})
public @interface EnableJfbusOutbox {
}
