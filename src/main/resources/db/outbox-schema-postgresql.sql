-- Outbox table, range-partitioned on created_at. The first partition is created by
-- OutboxSchemaInitializer from CURRENT_TIMESTAMP, the same clock as the column's default, so a new
-- row falls inside it whatever the session's time zone; later ones by the partition lifecycle job.
CREATE TABLE jfbus_outbox_events (
    id BIGINT GENERATED ALWAYS AS IDENTITY,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    event_data BYTEA NOT NULL,
    namespace VARCHAR(255) NOT NULL,
    topic_name VARCHAR(255) NOT NULL,
    tenant VARCHAR(255),
    tenant_mt VARCHAR(255),
    PRIMARY KEY (created_at, id)
) PARTITION BY RANGE (created_at);
