package org.jalrenor.eventing.jfbus.outbox.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a scheduled method or configuration class as a JFBus outbox job of the given
 * {@link OutboxJobType}.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JfbusOutboxJob {

    /**
     * The type of outbox job to be registered.
     *
     * @return outbox job type.
     */
    OutboxJobType value();
}
