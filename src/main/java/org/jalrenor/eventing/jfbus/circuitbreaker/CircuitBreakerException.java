package org.jalrenor.eventing.jfbus.circuitbreaker;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;

/**
 * Exception thrown when a circuit breaker rejects a call (OPEN state).
 *
 * <p>This exception indicates that the circuit breaker is preventing the call
 * because the downstream service is experiencing failures.</p>
 */
public class CircuitBreakerException extends RuntimeException {

    private final String circuitBreakerName;
    private final String tenantId;
    private final OperationType operationType;

    /**
     * Unchecked, so it can escape from Supplier lambdas and interface methods that declare no
     * checked exceptions.
     */
    public CircuitBreakerException(String message, String circuitBreakerName,
                                   String tenantId, OperationType operationType) {
        super(message);
        this.circuitBreakerName = circuitBreakerName;
        this.tenantId = tenantId;
        this.operationType = operationType;
    }

    public CircuitBreakerException(String message, Throwable cause,
                                   String circuitBreakerName, String tenantId,
                                   OperationType operationType) {
        super(message, cause);
        this.circuitBreakerName = circuitBreakerName;
        this.tenantId = tenantId;
        this.operationType = operationType;
    }

    /**
     * Returns the name of the circuit breaker that rejected the call.
     */
    public String getCircuitBreakerName() {
        return circuitBreakerName;
    }

    /**
     * Returns the tenant ID associated with this rejection.
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * Returns the operation type that was rejected.
     */
    public OperationType getOperationType() {
        return operationType;
    }

    /**
     * Checks if a throwable indicates circuit breaker rejection.
     *
     * @param t the throwable to check
     * @return true if this is a circuit breaker rejection
     */
    public static boolean isCircuitBreakerOpen(Throwable t) {
        // Tests only the throwable itself, not its causes. A null argument returns false.
        return t instanceof CallNotPermittedException || t instanceof CircuitBreakerException;
    }

    /**
     * Checks if a throwable is caused by a circuit breaker rejection.
     *
     * <p>This method walks the cause chain looking for CallNotPermittedException or
     * CircuitBreakerException, for exceptions that may have been wrapped.</p>
     *
     * @param t the throwable to check (its causes are checked too)
     * @return true if this throwable or any of its causes is a circuit breaker rejection
     */
    public static boolean isCircuitBreakerError(Throwable t) {
        // Null input, or reaching the end of the chain without a match, returns false.
        if (t == null) {
            return false;
        }

        // Check the throwable itself
        if (t instanceof CallNotPermittedException || t instanceof CircuitBreakerException) {
            return true;
        }

        // Walk the cause chain
        Throwable cause = t.getCause();
        // The throwable itself was already tested, so the walk starts at its first cause.
        while (cause != null) {
            if (cause instanceof CallNotPermittedException || cause instanceof CircuitBreakerException) {
                return true;
            }
            cause = cause.getCause();
        }

        return false;
    }
}
