/*
 * Builds the PostgreSQL statements that manage the outbox table's range partitions and turns
 * partition bounds read back from the catalogs into instants. The constructor caches the
 * table-exists query, while the catalog queries are formatted per call with the lowercased table
 * name. Those queries walk pg_inherits from the parent to its child partitions, limited to the
 * current schema. parseUpperBound reads the text that pg_get_expr returns for each partition and
 * yields its TO bound as a UTC instant, or null when there is no bound or it cannot be parsed.
 */
package org.jalrenor.eventing.jfbus.outbox.dao.dialect;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.dao.PartitionSqlDialect;

/**
 * PostgreSQL partition metadata provider.
 * Uses pg_class/pg_inherits catalogs with timestamp-based RANGE partitioning.
 */
@Slf4j
public class PostgresSqlDialect extends GenericSqlDialect implements PartitionSqlDialect {

    private static final String TABLE_EXISTS_SQL_TEMPLATE =
        "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = '%s'";

    // Pre-resolved SQL queries (computed once in constructor, not per-operation)
    private final String tableExistsSql;

    private static final String LIST_PARTITIONS_SQL_TEMPLATE = """
        SELECT c.relname AS partition_name,
               pg_catalog.pg_get_expr(c.relpartbound, c.oid) AS upper_bound
        FROM pg_inherits i
        JOIN pg_class c ON c.oid = i.inhrelid
        JOIN pg_class p ON p.oid = i.inhparent
        JOIN pg_namespace n ON n.oid = p.relnamespace
        WHERE p.relname = '%s' AND n.nspname = current_schema()
        """;

    private static final String LIST_PARTITION_BOUNDS_SQL_TEMPLATE = """
        SELECT pg_catalog.pg_get_expr(c.relpartbound, c.oid) AS partition_expr
        FROM pg_inherits i
        JOIN pg_class c ON c.oid = i.inhrelid
        JOIN pg_class p ON p.oid = i.inhparent
        JOIN pg_namespace n ON n.oid = p.relnamespace
        WHERE p.relname = '%s' AND n.nspname = current_schema()
        """;

    /**
     * Counts every child partition of the table in the current schema, with no partition left out.
     */
    private static final String COUNT_PARTITIONS_SQL_TEMPLATE =
        "SELECT COUNT(*) FROM pg_inherits i\n" +
        "JOIN pg_class c ON c.oid = i.inhrelid\n" +
        "JOIN pg_class p ON p.oid = i.inhparent\n" +
        "JOIN pg_namespace n ON n.oid = p.relnamespace\n" +
        "WHERE p.relname = '%s' AND n.nspname = current_schema()\n";

    private static final String CREATE_PARTITION_SQL_TEMPLATE =
        "CREATE TABLE IF NOT EXISTS %s PARTITION OF %s FOR VALUES FROM ('%s') TO ('%s')";

    public PostgresSqlDialect(String tableName) {
        super(tableName);
        // information_schema and pg_class hold unquoted identifiers as PostgreSQL folds them,
        // which is lowercase, so every catalog query takes the lowercased name.
        this.tableExistsSql = TABLE_EXISTS_SQL_TEMPLATE.formatted(tableName.toLowerCase());
    }

    @Override
    public String getTableExistsSql() {
        return tableExistsSql;
    }

    @Override
    public String getListPartitionsSql() {
        return LIST_PARTITIONS_SQL_TEMPLATE.formatted(tableName.toLowerCase());
    }

    @Override
    public String getMaxPartitionBoundSql() {
        // Unlike the count, this gives no filtered-out partition, so bounds with no quoted TO
        // value reach parseUpperBound and come back as null.
        return LIST_PARTITION_BOUNDS_SQL_TEMPLATE.formatted(tableName.toLowerCase());
    }

    @Override
    public boolean isMaxBoundRawExpression() {
        return true; // PostgreSQL returns full expr: FOR VALUES FROM ('...') TO ('...')
    }

    @Override
    public String getCountPartitionsSql() {
        return COUNT_PARTITIONS_SQL_TEMPLATE.formatted(tableName.toLowerCase());
    }

    @Override
    public String getCreatePartitionSql(String partitionName, String fromStr, String toStr, long toEpochSeconds) {
        // PostgreSQL range bounds include FROM and exclude TO, so partitions built on shared edges
        // do not overlap; IF NOT EXISTS turns a repeated call with the same name into a no-op.
        return CREATE_PARTITION_SQL_TEMPLATE.formatted(partitionName, tableName, fromStr, toStr);
    }

    @Override
    public String getIsPartitionEmptySql(String partitionName) {
        // Yields a row only if the partition holds data, so an empty result means the partition is
        // empty.
        return "SELECT 1 FROM %s LIMIT 1".formatted(partitionName);
    }

    @Override
    public String getDropPartitionSql(String partitionName) {
        // IF EXISTS keeps a second drop of the same partition from failing.
        return "DROP TABLE IF EXISTS " + partitionName;
    }

    @Override
    public Instant parseUpperBound(String upperBoundStr) {
        if (upperBoundStr == null || upperBoundStr.isEmpty()) return null;

        // PostgreSQL format: FOR VALUES FROM ('...') TO ('...')
        // Extract the TO value
        try {
            // A bound text without " TO ", such as a default partition's, has no upper bound and
            // gives null.
            int toIndex = upperBoundStr.toUpperCase().indexOf(" TO ");
            if (toIndex == -1) return null;

            // Skips the four characters of " TO ", so "FOR VALUES FROM ('A') TO ('B')" leaves
            // "('B')".
            String toPart = upperBoundStr.substring(toIndex + 4).trim();
            // Extract the quoted value
            int startQuote = toPart.indexOf("'");
            int endQuote = toPart.indexOf("'", startQuote + 1);
            // TO (MAXVALUE) has no quote, so startQuote is -1 and the result is null; this check
            // also covers a lone opening quote.
            if (startQuote == -1 || endQuote == -1) return null;

            String timestampStr = toPart.substring(startQuote + 1, endQuote);
            // Parse as LocalDateTime (naive timestamp, no timezone)
            LocalDateTime upperBound = LocalDateTime.parse(timestampStr.replace(" ", "T"));
            // PostgreSQL TIMESTAMP without timezone assumed to be UTC
            return upperBound.atZone(ZoneOffset.UTC).toInstant();
        } catch (Exception e) {
            // Parse failures become a logged null, so this method does not throw on bad bound
            // text.
            log.warn("Failed to parse PostgreSQL partition bound: {}", upperBoundStr, e);
            return null;
        }
    }
}
