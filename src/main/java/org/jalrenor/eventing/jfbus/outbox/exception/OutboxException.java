/*
 * Unchecked failure for outbox operations; the second constructor keeps the underlying cause for
 * stack traces.
 */
package org.jalrenor.eventing.jfbus.outbox.exception;

/**
 * Failure of an outbox operation.
 */
public class OutboxException extends RuntimeException {

    public OutboxException(String message) {
        super(message);
    }

    public OutboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
