// Stand-in for the outside eventing API (not this project's code): only what the library calls.
package org.jalrenor.eventing.consume;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EventConsumerOptions {

    /**
     * Where a new subscription starts reading.
     */
    public enum InitialPosition {
        EARLIEST,
        LATEST
    }

    private InitialPosition initialPosition = InitialPosition.EARLIEST;
    private Integer minBatchSize;
    private Duration ackTimeout;
}
