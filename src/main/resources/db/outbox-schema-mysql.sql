-- Outbox table, range-partitioned on the epoch seconds of created_at. The initial partition gives
-- the first bound to build on; JFBUS_OUTBOX_EVENTS_LAST is the catch-all that new partitions are
-- split from.
CREATE TABLE jfbus_outbox_events (
    id BIGINT NOT NULL AUTO_INCREMENT,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    event_data LONGBLOB NOT NULL,
    namespace VARCHAR(255) NOT NULL,
    topic_name VARCHAR(255) NOT NULL,
    tenant VARCHAR(255),
    tenant_mt VARCHAR(255),
    PRIMARY KEY (id, created_at),
    KEY jfbus_outbox_events_created_at_idx (created_at, id)
)
PARTITION BY RANGE (UNIX_TIMESTAMP(created_at)) (
    PARTITION JFBUS_OUTBOX_EVENTS_INITIAL VALUES LESS THAN (946684800),
    PARTITION JFBUS_OUTBOX_EVENTS_LAST VALUES LESS THAN MAXVALUE
);
