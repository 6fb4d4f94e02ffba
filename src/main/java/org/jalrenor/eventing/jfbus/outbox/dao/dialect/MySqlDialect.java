/*
 * Builds the MySQL SQL for the outbox table: an existence check limited to the current schema,
 * plus the queries and DDL used for partition management. Partitions are range bounds in epoch
 * seconds, followed by a catch-all partition bounded by MAXVALUE. New partitions are split off
 * that catch-all by reorganizing it into a bounded partition and a fresh catch-all with the same
 * name. Insert, fetch and delete SQL come unchanged from the generic base.
 */
package org.jalrenor.eventing.jfbus.outbox.dao.dialect;

import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.dao.PartitionSqlDialect;

/**
 * SQL dialect for MySQL database.
 */
@Slf4j
public class MySqlDialect extends GenericSqlDialect implements PartitionSqlDialect {

    /**
     * DATABASE() limits the count to the connection's current schema, so a table with the same
     * name in another schema is not counted.
     */
    private static final String TABLE_EXISTS_SQL_TEMPLATE =
            "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = '%s' AND table_schema = DATABASE()";

    private final String tableExistsSql;

    @Override
    public String getTableExistsSql() {
        return tableExistsSql;
    }

    public MySqlDialect(String tableName) {
        super(tableName);
        this.tableExistsSql = TABLE_EXISTS_SQL_TEMPLATE.formatted(tableName);
        // Example: table jfbus_outbox_events gives the catch-all name JFBUS_OUTBOX_EVENTS_LAST;
        // every reorganize and drop statement refers to this one name.
        this.lastPartitionName = tableName.toUpperCase() + "_LAST";
    }

    // Partition name for catch-all partition (derived from the table name)
    private final String lastPartitionName;

    // ============================================================================
    // Partition Management SQL
    // ============================================================================

    private static final String LIST_PARTITIONS_SQL_TEMPLATE =
            """
            SELECT PARTITION_NAME AS partition_name,
                   PARTITION_DESCRIPTION AS upper_bound
            FROM INFORMATION_SCHEMA.PARTITIONS
            WHERE TABLE_NAME = '%s'
                AND TABLE_SCHEMA = DATABASE()
                AND PARTITION_NAME IS NOT NULL
            """;

    /**
     * Leaving out the MAXVALUE catch-all makes the result the highest numeric epoch-second bound;
     * %% becomes a literal % for LIKE after formatting.
     */
    private static final String MAX_PARTITION_BOUND_SQL_TEMPLATE =
            """
            SELECT MAX(CAST(PARTITION_DESCRIPTION AS UNSIGNED)) AS max_bound
            FROM INFORMATION_SCHEMA.PARTITIONS
            WHERE TABLE_NAME = '%s'
                AND TABLE_SCHEMA = DATABASE()
                AND PARTITION_DESCRIPTION NOT LIKE '%%MAXVALUE%%'
            """;

    /**
     * Only bounded partitions are counted, so a table holding just the catch-all reports zero.
     */
    private static final String COUNT_PARTITIONS_SQL_TEMPLATE =
            """
            SELECT COUNT(*)
            FROM INFORMATION_SCHEMA.PARTITIONS
            WHERE TABLE_NAME = '%s'
                AND TABLE_SCHEMA = DATABASE()
                AND PARTITION_NAME IS NOT NULL
                AND PARTITION_DESCRIPTION NOT LIKE '%%MAXVALUE%%'
            """;

    /**
     * Example: partition p1 with bound 3600 splits the catch-all into p1, holding values below
     * 3600, and a new catch-all for everything else.
     */
    private static final String CREATE_PARTITION_SQL_TEMPLATE =
            """
            ALTER TABLE %s REORGANIZE PARTITION %s INTO (
                PARTITION %s VALUES LESS THAN (%d),
                PARTITION %s VALUES LESS THAN MAXVALUE
            )""";

    private static final String DROP_PARTITION_SQL_TEMPLATE =
            "ALTER TABLE %s DROP PARTITION %s";

    // ============================================================================
    // PartitionSqlDialect Implementation
    // ============================================================================

    @Override
    public String getListPartitionsSql() {
        return LIST_PARTITIONS_SQL_TEMPLATE.formatted(tableName);
    }

    @Override
    public String getMaxPartitionBoundSql() {
        return MAX_PARTITION_BOUND_SQL_TEMPLATE.formatted(tableName);
    }

    @Override
    public String getCountPartitionsSql() {
        return COUNT_PARTITIONS_SQL_TEMPLATE.formatted(tableName);
    }

    /**
     * fromStr and toStr are ignored here; a range partition's lower bound is the previous
     * partition's upper bound, so only toEpochSeconds is needed.
     */
    @Override
    public String getCreatePartitionSql(
            String partitionName, String fromStr, String toStr, long toEpochSeconds) {
        // MySQL creates partition using REORGANIZE to split the catch-all partition
        return CREATE_PARTITION_SQL_TEMPLATE.formatted(
                tableName,
                lastPartitionName,
                partitionName,
                toEpochSeconds,
                lastPartitionName);
    }

    @Override
    public String getIsPartitionEmptySql(String partitionName) {
        // Returns a row if the partition holds any data, and no rows if it is empty; LIMIT 1 stops
        // the scan at the first row.
        return "SELECT 1 FROM %s PARTITION (%s) LIMIT 1"
                .formatted(tableName, partitionName);
    }

    @Override
    public String getDropPartitionSql(String partitionName) {
        return DROP_PARTITION_SQL_TEMPLATE.formatted(tableName, partitionName);
    }

    /**
     * Parse MySQL partition bound - stored as epoch seconds or MAXVALUE.
     */
    @Override
    public Instant parseUpperBound(String upperBoundStr) {
        // A null result means the catch-all partition, so a missing bound is treated the same way.
        if (upperBoundStr == null || upperBoundStr.isEmpty()) {
            return null;
        }

        // Handle MAXVALUE case
        if (upperBoundStr.contains("MAXVALUE")) {
            return null;
        }

        try {
            // MySQL TIMESTAMP partitions store epoch seconds as upper bound
            long epochSeconds = Long.parseLong(upperBoundStr.trim());
            // Example: "3600" becomes the instant one hour after the epoch.
            return Instant.ofEpochSecond(epochSeconds);
        } catch (Exception e) {
            log.warn("Failed to parse MySQL partition bound: {}", upperBoundStr, e);
            // Unparseable bounds are logged and mapped to null, the same result as the catch-all.
            return null;
        }
    }

    /**
     * MySQL uses epoch seconds for MAX(PARTITION_DESCRIPTION) cast as UNSIGNED.
     */
    @Override
    public boolean isMaxBoundEpochSeconds() {
        // Tells callers that the max-bound query returns epoch seconds, not a timestamp string.
        return true;
    }

    /**
     * Get the catch-all partition name for MySQL.
     */
    @Override
    public String getCatchAllPartitionName() {
        return lastPartitionName;
    }
}
