-- Outbox table, range-partitioned on created_at (UTC). The first partition is created by
-- OutboxSchemaInitializer; later ones by the partition lifecycle job.
CREATE TABLE jfbus_outbox_events (
    id BIGINT GENERATED ALWAYS AS IDENTITY,
    created_at TIMESTAMP NOT NULL DEFAULT (now() AT TIME ZONE 'UTC'),
    event_data BYTEA NOT NULL,
    namespace VARCHAR(255) NOT NULL,
    topic_name VARCHAR(255) NOT NULL,
    tenant VARCHAR(255),
    tenant_mt VARCHAR(255),
    PRIMARY KEY (created_at, id)
) PARTITION BY RANGE (created_at);
