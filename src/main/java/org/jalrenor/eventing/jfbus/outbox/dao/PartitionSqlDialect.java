package org.jalrenor.eventing.jfbus.outbox.dao;

import java.time.Instant;

/**
 * {@link OutboxSqlDialect} interface extended for partition management.
 *
 * <p>allows to manage database partitions using inbuilt
 * database-specific tables (e.g., PostgreSQL's pg_inherits, MySQL's information_schema.PARTITIONS).
 */
public interface PartitionSqlDialect extends OutboxSqlDialect {
    /**
     * SQL to list all partitions for the outbox table.
     */
    String getListPartitionsSql();

    /**
     * SQL to get the maximum partition upper bound for validation.
     */
    String getMaxPartitionBoundSql();

    /**
     * SQL to count existing partitions.
     * Used to determine if we should create from scratch or append to existing.
     */
    String getCountPartitionsSql();

    /**
     * Get the SQL to create a new partition by SPLITTING the last catch-all partition.
     * Used when partitions exist.
     *
     * @param partitionName Name of the new partition to create
     * @param fromStr  String representation of start timestamp
     * @param toStr    String representation of end timestamp
     * @param toEpochSeconds End timestamp in epoch seconds
     * @return SQL DDL statement to create the partition
     */
    String getCreatePartitionSql(
            String partitionName, String fromStr, String toStr, long toEpochSeconds);

    /**
     * Parse the database-specific partition upper bound format into an Instant.
     *
     * @param upperBoundStr Database-specific upper bound string
     * @return Instant representation, or null for catch-all partition
     */
    Instant parseUpperBound(String upperBoundStr);

    /**
     * Get the SQL to check if a partition is empty (has no rows).
     * Used to determine if a partition can be safely dropped.
     *
     * @param partitionName Name of the partition to check
     * @return SQL statement that returns a row if partition has data, no rows if empty
     */
    String getIsPartitionEmptySql(String partitionName);

    /**
     * Get the SQL to DROP an empty partition.
     *
     * @param partitionName Name of the partition to drop
     * @return SQL statement to drop the partition
     */
    String getDropPartitionSql(String partitionName);

    /**
     * Whether this database uses epoch seconds for MAX(partition_bound) handling.
     * MySQL converts the partition bound to epoch seconds in MAX query.
     */
    default boolean isMaxBoundEpochSeconds() {
        // Defaults to false, so the MAX bound is not read as epoch seconds. MySqlDialect, and
        // MariaDbSqlDialect through it, return true because their query casts the bound to an
        // unsigned number.
        return false;
    }

    /**
     * Whether this database's MAX upper bound is a raw SQL expression to be inserted directly.
     */
    default boolean isMaxBoundRawExpression() {
        // Defaults to false. No dialect shown in this package overrides it.
        return false;
    }

    /**
     * Get the catch-all partition name for databases with adaptive partitioning.
     * Only used by MySQL which maintains a catch-all partition at the end.
     */
    default String getCatchAllPartitionName() {
        // Reaching this default means the dialect keeps no catch-all partition. Callers must only
        // ask dialects that override it, such as MySqlDialect.
        throw new UnsupportedOperationException("Catch-all partition not used by this database");
    }
}
