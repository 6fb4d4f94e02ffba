package org.jalrenor.eventing.jfbus.circuitbreaker;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Kind of broker operation; each tenant has one circuit breaker per kind, named after its value.
 */
@Getter
@RequiredArgsConstructor
public enum OperationType {
    PRODUCE("publish"),
    CONSUME("consume");

    private final String value;
}
