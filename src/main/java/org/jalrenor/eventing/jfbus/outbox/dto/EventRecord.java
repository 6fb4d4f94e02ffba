package org.jalrenor.eventing.jfbus.outbox.dto;

import java.time.Instant;

import lombok.Data;

/**
 * One row of the outbox table: the serialized event and where it goes.
 */
@Data
public class EventRecord {
    private long id;
    private Instant createdAt;
    private byte[] eventData;
    private String namespace;
    private String topicName;
    private String tenant;
    private String tenantForMT;
}
