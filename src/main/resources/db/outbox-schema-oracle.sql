-- Outbox table, range-partitioned on created_at (UTC). The initial partition gives the first
-- bound to build on; JFBUS_OUTBOX_EVENTS_LAST is the catch-all that new partitions are split from.
-- Statements end with a line holding only "/".
CREATE TABLE jfbus_outbox_events (
    id NUMBER(19) GENERATED ALWAYS AS IDENTITY,
    created_at TIMESTAMP DEFAULT SYS_EXTRACT_UTC(SYSTIMESTAMP) NOT NULL,
    event_data BLOB NOT NULL,
    namespace VARCHAR2(255) NOT NULL,
    topic_name VARCHAR2(255) NOT NULL,
    tenant VARCHAR2(255),
    tenant_mt VARCHAR2(255),
    CONSTRAINT jfbus_outbox_events_pk PRIMARY KEY (created_at, id) USING INDEX LOCAL
)
PARTITION BY RANGE (created_at) (
    PARTITION JFBUS_OUTBOX_EVENTS_INITIAL VALUES LESS THAN (TIMESTAMP '2000-01-01 00:00:00'),
    PARTITION JFBUS_OUTBOX_EVENTS_LAST VALUES LESS THAN (MAXVALUE)
)
/
