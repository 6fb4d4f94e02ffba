package org.jalrenor.eventing.jfbus.outbox.dao.dialect;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.dao.PartitionSqlDialect;

/**
 * Oracle partition metadata provider.
 * Uses USER_TAB_PARTITIONS with timestamp HIGH_VALUE bounds and a catch-all partition that is split.
 */
@Slf4j
public class OracleSqlDialect extends GenericSqlDialect implements PartitionSqlDialect {

    /**
     * Oracle keeps unquoted identifiers in uppercase, so the constructor uppercases the name
     * before it is matched against user_tables.
     */
    private static final String TABLE_EXISTS_SQL_TEMPLATE =
        "SELECT COUNT(*) FROM user_tables WHERE table_name = '%s'";

    // Pre-resolved SQL queries (computed once in constructor, not per-operation)
    private final String tableExistsSql;

    // Metadata partition name for catch-all partition
    private final String lastPartitionName;

    // FETCH FIRST syntax for Oracle
    private static final String LIMIT_CLAUSE_TEMPLATE = "FETCH FIRST %d ROWS ONLY";

    private static final String LIST_PARTITIONS_SQL_TEMPLATE = """
        SELECT PARTITION_NAME AS partition_name,
               HIGH_VALUE AS upper_bound
        FROM USER_TAB_PARTITIONS
        WHERE TABLE_NAME = '%s'
        """;

    // Oracle timestamp partitions use string HIGH_VALUE literals.
    // Exclude the catch-all partition from max bound queries.
    private static final String LIST_PARTITION_BOUNDS_SQL_TEMPLATE = """
        SELECT HIGH_VALUE AS partition_expr
        FROM USER_TAB_PARTITIONS
        WHERE TABLE_NAME = '%s'
            AND PARTITION_NAME != '%s'
        """;

    private static final String COUNT_PARTITIONS_SQL_TEMPLATE = """
        SELECT COUNT(*)
        FROM USER_TAB_PARTITIONS
        WHERE TABLE_NAME = '%s'
            AND PARTITION_NAME != '%s'
        """;

    /**
     * Oracle gives the first partition of a split the rows below the split value, so the new named
     * partition takes rows below toStr and the catch-all keeps its name and everything above.
     */
    private static final String CREATE_PARTITION_SQL_TEMPLATE =
        "ALTER TABLE %s SPLIT PARTITION %s AT (TIMESTAMP '%s') INTO (\n" +
        "    PARTITION %s,\n" +
        "    PARTITION %s\n" +
        ")";

    private static final String DROP_PARTITION_SQL_TEMPLATE =
        "ALTER TABLE %s DROP PARTITION %s";

    public OracleSqlDialect(String tableName) {
        super(tableName);
        this.tableExistsSql = TABLE_EXISTS_SQL_TEMPLATE.formatted(tableName.toUpperCase());
        // For a table named outbox this gives OUTBOX_LAST, which must match the catch-all
        // partition created with the table.
        this.lastPartitionName = tableName.toUpperCase() + "_LAST";
    }

    @Override
    public String getTableExistsSql() {
        return tableExistsSql;
    }

    @Override
    protected String getLimitClause(int batchSize) {
        return LIMIT_CLAUSE_TEMPLATE.formatted(batchSize);
    }

    @Override
    public String getListPartitionsSql() {
        return LIST_PARTITIONS_SQL_TEMPLATE.formatted(tableName.toUpperCase());
    }

    @Override
    public String getMaxPartitionBoundSql() {
        // The catch-all's HIGH_VALUE is MAXVALUE, not a timestamp, so it is left out here and in
        // the count below.
        return LIST_PARTITION_BOUNDS_SQL_TEMPLATE.formatted(tableName.toUpperCase(), lastPartitionName);
    }

    @Override
    public boolean isMaxBoundRawExpression() {
        return true; // Oracle returns HIGH_VALUE as a raw literal expression
    }

    @Override
    public String getCountPartitionsSql() {
        return COUNT_PARTITIONS_SQL_TEMPLATE.formatted(tableName.toUpperCase(), lastPartitionName);
    }

    @Override
    public String getCreatePartitionSql(String partitionName, String fromStr, String toStr, long toEpochSeconds) {
        // Split the catch-all partition at the partition's upper bound
        return CREATE_PARTITION_SQL_TEMPLATE.formatted(tableName, lastPartitionName, toStr, partitionName, lastPartitionName);
    }

    @Override
    public String getIsPartitionEmptySql(String partitionName) {
        // The PARTITION clause limits the scan to one partition, and any returned row means it is
        // not empty.
        return "SELECT 1 FROM %s PARTITION (%s) FETCH FIRST 1 ROW ONLY".formatted(tableName, partitionName);
    }

    @Override
    public String getDropPartitionSql(String partitionName) {
        return DROP_PARTITION_SQL_TEMPLATE.formatted(tableName, partitionName);
    }

    @Override
    public Instant parseUpperBound(String upperBoundStr) {
        // Null means there is no usable bound, whether the input is empty, MAXVALUE or
        // unparseable.
        if (upperBoundStr == null || upperBoundStr.isEmpty()) return null;

        // Oracle returns HIGH_VALUE as: TIMESTAMP 'YYYY-MM-DD HH:MM:SS'
        if (upperBoundStr.contains("MAXVALUE")) return null;

        try {
            // Remove TIMESTAMP prefix and quotes
            String cleaned = upperBoundStr
                .replaceAll("(?i)TIMESTAMP\\s*'?", "")
                .replace("'", "")
                .trim();

            // Parse as LocalDateTime (naive timestamp, no timezone)
            LocalDateTime upperBound = LocalDateTime.parse(cleaned.replace(" ", "T"));
            // Oracle TIMESTAMP without timezone assumed to be UTC
            return upperBound.atZone(ZoneOffset.UTC).toInstant();
        } catch (Exception e) {
            // The bound is logged and skipped rather than thrown, so one odd partition does not
            // fail the whole listing.
            log.warn("Failed to parse Oracle partition bound: {}", upperBoundStr, e);
            return null;
        }
    }

    @Override
    public String getCatchAllPartitionName() {
        return lastPartitionName;
    }
}
