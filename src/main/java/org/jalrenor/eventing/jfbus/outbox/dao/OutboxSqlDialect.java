package org.jalrenor.eventing.jfbus.outbox.dao;

import org.jalrenor.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jalrenor.eventing.jfbus.outbox.dao.dialect.DerbySqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dao.dialect.GenericSqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dao.dialect.MariaDbSqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dao.dialect.MsSqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dao.dialect.MySqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dao.dialect.OracleSqlDialect;
import org.jalrenor.eventing.jfbus.outbox.dao.dialect.PostgresSqlDialect;

/**
 * Interface for database-specific SQL operations.
 * Each database type provides its own implementation.
 *
 * Core CRUD operations are common across all databases, differences:
 * - Table existence checks (different system catalogs)
 * - Limit clause syntax
 */
public interface OutboxSqlDialect {
    /**
     * SQL to check if the outbox table exists.
     * Different databases use different system catalogs.
     */
    String getTableExistsSql();

    /**
     * Get the INSERT SQL statement.
     */
    String getInsertSql();

    /**
     * Get the SELECT SQL to fetch events with a batch limit.
     *
     * @param batchSize Maximum number of events to fetch
     * @return SQL statement with appropriate limit syntax
     */
    String getFetchEventsSql(int batchSize);

    /**
     * Get the DELETE SQL to remove a processed event by created_at and ID.
     */
    String getDeleteEventsSql();

    /**
     * Get the DELETE SQL to remove events older than the given timestamp.
     * Uses a single parameter: createdAt cutoff timestamp.
     */
    String getDeleteOldEventsSql();

    /**
     * This is the table name the dialect's SQL was built with.
     */
    String getTableName();

    /**
     * Create the appropriate dialect for a database type.
     *
     * @param databaseType The generic database type from bridge
     * @param tableName The outbox table name
     * @return Database-specific dialect
     */
    static OutboxSqlDialect forDatabaseType(DatabaseType databaseType, String tableName) {
        // A null databaseType makes this switch throw NullPointerException.
        return switch (databaseType) {
            case POSTGRESQL -> new PostgresSqlDialect(tableName);
            case ORACLE -> new OracleSqlDialect(tableName);
            case MSSQL -> new MsSqlDialect(tableName);
            case MYSQL -> new MySqlDialect(tableName);
            // MariaDB gets its own type, but that type inherits all MySQL behavior, including
            // partition support.
            case MARIADB -> new MariaDbSqlDialect(tableName);
            case DERBY -> new DerbySqlDialect(tableName);
            // Any other DatabaseType gets plain information_schema lookups and LIMIT syntax, with
            // no partition support.
            default -> new GenericSqlDialect(tableName);
        };
    }
}
