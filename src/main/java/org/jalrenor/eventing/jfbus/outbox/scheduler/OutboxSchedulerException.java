package org.jalrenor.eventing.jfbus.outbox.scheduler;

/**
 * Exception for outbox scheduler failures.
 */
public class OutboxSchedulerException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown from scheduler callbacks without being declared.
     */
    public OutboxSchedulerException(String message) {
        super(message);
    }
}
