-- Outbox table; created_at is UTC.
CREATE TABLE jfbus_outbox_events (
    id BIGINT IDENTITY(1,1) NOT NULL,
    created_at DATETIME2 NOT NULL DEFAULT SYSUTCDATETIME(),
    event_data VARBINARY(MAX) NOT NULL,
    namespace NVARCHAR(255) NOT NULL,
    topic_name NVARCHAR(255) NOT NULL,
    tenant NVARCHAR(255),
    tenant_mt NVARCHAR(255),
    CONSTRAINT jfbus_outbox_events_pk PRIMARY KEY (created_at, id)
);
