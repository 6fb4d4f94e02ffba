package org.jalrenor.eventing.jfbus.outbox.dao;

import lombok.experimental.UtilityClass;

/**
 * Shared SQL constants and templates for the outbox system.
 *
 * Database-specific SQL is defined in {@link OutboxSqlDialect} implementations:
 * - Table existence check (different system catalogs)
 * - Partition management (e.g. MySQL uses information_schema.PARTITIONS)
 */
@UtilityClass
public final class OutboxSqlConstants {

    // Table name
    public static final String DEFAULT_TABLE_NAME = "jfbus_outbox_events";

    // CRUD operation templates (same across databases)
    public static final String INSERT_SQL_TEMPLATE =
            "INSERT INTO %s (event_data, namespace, topic_name, tenant, tenant_mt) VALUES (?, ?, ?, ?, ?)";
    /**
     * The trailing space lets SELECT_ORDER_BY be appended directly. SELECT_ORDER_BY ends with a
     * space for the limit clause in the same way.
     */
    public static final String SELECT_SQL_TEMPLATE =
            "SELECT id, created_at, event_data, namespace, topic_name, tenant, tenant_mt FROM %s ";
    public static final String SELECT_ORDER_BY = "ORDER BY created_at ASC, id ASC ";
    /**
     * Both created_at and id are bound, so the delete targets one row by that pair.
     */
    public static final String DELETE_SQL_TEMPLATE = "DELETE FROM %s WHERE created_at = ? AND id = ?";
    public static final String DELETE_OLD_EVENTS_SQL_TEMPLATE =
            "DELETE FROM %s WHERE created_at < ?";

    // Partition management SQL (PostgreSQL-specific)
    public static final String CHECK_PARTITIONS_SQL_TEMPLATE =
            "SELECT COUNT(*) FROM pg_inherits WHERE inhparent = '%s'::regclass";
    /**
     * Both placeholders take the table name, e.g. "jfbus_outbox_events_default PARTITION OF
     * jfbus_outbox_events".
     */
    public static final String CREATE_DEFAULT_PARTITION_SQL_TEMPLATE =
            "CREATE TABLE IF NOT EXISTS %s_default PARTITION OF %s"
                    + " FOR VALUES FROM (CURRENT_TIMESTAMP) TO (CURRENT_TIMESTAMP + interval '6 hours')";

    // Retention defaults (in days)
    public static final int DEFAULT_RETENTION_DAYS = 3;

    // Partition settings
    public static final int DEFAULT_PARTITION_SIZE_HOURS = 6;
    /**
     * 72 hours equals DEFAULT_RETENTION_DAYS * 24, which is twelve partitions of
     * DEFAULT_PARTITION_SIZE_HOURS.
     */
    public static final int DEFAULT_PARTITION_RETENTION_HOURS = 72; // 3 days

    // Schema script paths (templates for database-specific files)
    public static final String SCHEMA_SCRIPT_BASE_PATH_TEMPLATE = "db/outbox-schema-%s.sql";

    /**
     * Get the schema script path for a specific database type.
     *
     * @param databaseType The database type name (lowercase)
     * @return The full classpath resource path for the schema script
     */
    public static String getSchemaScriptPath(String databaseType) {
        // The argument must already be lowercase. For example, "oracle" gives
        // "db/outbox-schema-oracle.sql".
        return SCHEMA_SCRIPT_BASE_PATH_TEMPLATE.formatted(databaseType);
    }

    /**
     * Build a custom table name from the application name.
     * Converts to lowercase and replaces invalid characters with underscores.
     *
     * Example: "my-app" -> "my_app_outbox_events"
     *
     * @param applicationName The application name
     * @return The custom table name with _outbox_events suffix
     */
    public static String buildTableName(String applicationName) {
        // A null or blank name falls back to the shared default table.
        if (applicationName == null || applicationName.isBlank()) {
            return DEFAULT_TABLE_NAME;
        }

        // Sanitize application name for use in SQL identifiers
        // Keep only alphanumeric and underscore characters
        String sanitized = applicationName
                .toLowerCase()
                .replaceAll("[^a-z0-9_]", "_");

        // For example, "My.App" gives "my_app_outbox_events". Lowercasing happens before
        // filtering, so capital letters survive, while other characters such as non-ASCII letters
        // become "_".
        return sanitized + "_outbox_events";
    }
}
