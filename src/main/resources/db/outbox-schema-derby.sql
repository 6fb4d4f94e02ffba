-- Outbox table; created_at is the JVM's current time, UTC when the JVM runs in UTC.
CREATE TABLE jfbus_outbox_events (
    id BIGINT GENERATED ALWAYS AS IDENTITY,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    event_data BLOB NOT NULL,
    namespace VARCHAR(255) NOT NULL,
    topic_name VARCHAR(255) NOT NULL,
    tenant VARCHAR(255),
    tenant_mt VARCHAR(255),
    PRIMARY KEY (created_at, id)
);
