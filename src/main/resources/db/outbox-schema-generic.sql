-- Outbox table for other databases. IF NOT EXISTS keeps the script safe to run again where the
-- generic table check does not see the table (databases that store names in upper case).
CREATE TABLE IF NOT EXISTS jfbus_outbox_events (
    id BIGINT GENERATED ALWAYS AS IDENTITY,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    event_data BLOB NOT NULL,
    namespace VARCHAR(255) NOT NULL,
    topic_name VARCHAR(255) NOT NULL,
    tenant VARCHAR(255),
    tenant_mt VARCHAR(255),
    PRIMARY KEY (created_at, id)
);
