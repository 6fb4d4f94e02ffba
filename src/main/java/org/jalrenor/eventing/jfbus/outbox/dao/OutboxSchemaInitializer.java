package org.jalrenor.eventing.jfbus.outbox.dao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.exception.OutboxException;
import org.springframework.core.io.ClassPathResource;

/**
 * Initializes the outbox table schema based on detected database type.
 *
 * Uses Spring's {@link ClassPathResource} to load the schema scripts.
 *
 * Each database has its own SQL script under {@code db/outbox-schema-{type}.sql}.
 *
 * The table name can be customized via the {@code tableName} parameter.
 */
@Slf4j
public class OutboxSchemaInitializer {

    // SQLSTATE for "relation already exists" (table or constraint)
    private static final String SQLSTATE_DUPLICATE_TABLE = "42P07";
    // SQLSTATE for "partition constraint overlap" (partition covers overlapping bounds)
    private static final String SQLSTATE_INVALID_OBJECT_DEFINITION = "42P17";

    private final OutboxDatabaseBridge databaseBridge;

    @Getter
    private final DatabaseType databaseType;

    private final String tableName;
    private final OutboxSqlDialect dialect;

    /**
     * The database type and dialect are resolved once here, so the bridge must already be able to
     * report its database type when this object is constructed.
     */
    public OutboxSchemaInitializer(OutboxDatabaseBridge databaseBridge, String tableName) {
        this.databaseBridge = databaseBridge;
        this.tableName = tableName;
        this.databaseType = databaseBridge.getDatabaseType();
        this.dialect = OutboxSqlDialect.forDatabaseType(databaseType, tableName);
    }

    /**
     * Initialize the outbox table schema if the outbox table does not exist.
     * If the table already exists, ensures partition exists for the partitioned table.
     */
    public void initialize() throws SQLException {
        log.info(
            "Detected database type: {} - initializing outbox table '{}'",
            databaseType,
            tableName
        );

        // An existing table still gets the partition check, because an earlier run may have
        // created the table and then failed before creating its partition.
        if (tableExists()) {
            log.info("Outbox table '{}' already exists - ensuring partition exists", tableName);
            ensurePartitionExists();
            return;
        }

        // The enum name selects the script. For example, POSTGRESQL loads
        // db/outbox-schema-postgresql.sql.
        String scriptPath = OutboxSqlConstants.getSchemaScriptPath(databaseType.name().toLowerCase());
        executeScript(scriptPath);
        // This runs after the script even if the script creates a partition itself. When a
        // partition already exists, the check costs one count query.
        ensurePartitionExists();
        log.info("Outbox table '{}' initialized successfully", tableName);
    }

    /**
     * Check if the outbox table exists using database-specific SQL.
     */
    private boolean tableExists() {
        String sql = dialect.getTableExistsSql();
        try {
            // The query must return one numeric row. An empty result or a count of 0 means the
            // table is absent.
            return databaseBridge.executeSelect(rs -> {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    return count > 0;
                }
                return false;
            }, sql);
        } catch (SQLException e) {
            // A failed check is treated as a missing table, so initialize goes on to run the DDL
            // script.
            log.warn("Error checking if table exists: {}", e.getMessage());
            return false;
        }
    }

    /**
     * This handles the case where the TX table was created but partition creation failed.
     * Only needed for databases that use partitioning (PostgreSQL).
     */
    public void ensurePartitionExists() {
        // Only PostgreSQL needs partition handling
        if (databaseType != DatabaseType.POSTGRESQL) {
            return;
        }

        try {
            // The regclass cast fails when the table does not exist. That error reaches the catch
            // below and is rethrown as OutboxException.
            String checkPartitionsSql = OutboxSqlConstants.CHECK_PARTITIONS_SQL_TEMPLATE.formatted(tableName);
            boolean partitionsExist = databaseBridge.executeSelect(
                rs -> rs.next() && rs.getInt(1) > 0,
                checkPartitionsSql
            );

            if (partitionsExist) {
                log.debug("Partition(s) already exist for {} table", tableName);
                return;
            }

            // Create a default partition covering the next 6 hours
            String createDefaultPartitionSql = OutboxSqlConstants.CREATE_DEFAULT_PARTITION_SQL_TEMPLATE.formatted(
                tableName,
                tableName
            );
            // CURRENT_TIMESTAMP is evaluated when this runs, so the partition only accepts
            // created_at values within six hours of this call.
            databaseBridge.executeUpdate(createDefaultPartitionSql);
            log.info("Created default partition for {} table", tableName);
        } catch (SQLException e) {
            // After the `partitionsExist` check returns false, we know no partitions exist.
            // In that case, exceptions should only occur for:
            //
            // 1. "Table/partition already exists" (SQLSTATE 42P07): Defensive fallback, e.g.:
            //    - A catch-all partition with the same name already exists (from migration)
            //    - A partition with the same generated name was created concurrently between our check and create
            // 2. "Invalid object definition" (SQLSTATE 42P17): PostgreSQL throws this when creating
            //    any partition with bounds FOR VALUES FROM (CURRENT_TIMESTAMP) TO (CURRENT_TIMESTAMP + 6 hours)
            //    if a partition covering those bounds exists (concurrently, another node was initializing the table)
            //
            // Both can be safely ignored in the concurrent initialization scenario.
            // Any other exceptions are unexpected failure modes and must be propagated!!
            String sqlState = e.getSQLState();
            // getSQLState may return null. Calling equals on the constants sends that case to the
            // rethrow branch.
            if (
                SQLSTATE_DUPLICATE_TABLE.equals(sqlState) ||
                SQLSTATE_INVALID_OBJECT_DEFINITION.equals(sqlState)
            ) {
                // the catch all partition is already exists or two nodes simultaneously creates partitions which triggers a overlap error
                log.debug(
                    "Partition already exists or overlaps for {} table - this is expected",
                    tableName
                );
            } else {
                // This is rethrown unchecked, so callers get OutboxException here even though
                // initialize declares SQLException.
                throw new OutboxException(
                    "Failed to create partition for " +
                    tableName +
                    " table. " +
                    "A partitioned table without partitions cannot store events.",
                    e
                );
            }
        }
    }

    /**
     * Execute the DDL script from classpath resources.
     */
    private void executeScript(String scriptPath) {
        ClassPathResource resource = new ClassPathResource(scriptPath);

        // The check happens before opening the stream, so a missing script gives this message
        // instead of an IOException.
        if (!resource.exists()) {
            throw new OutboxException(
                "DDL script not found: " + scriptPath
            );
        }

        // The whole script is parsed before any statement runs. Statements then run in file order,
        // and the first failure stops the rest.
        try (InputStream is = resource.getInputStream()) {
            // Oracle uses "/" as statement terminator for PL/SQL blocks (BEGIN...END)
            // Other databases use ";" as statement terminator
            String delimiter = (databaseType == DatabaseType.ORACLE) ? "/" : ";";

            // Parse statements based on database-specific delimiter
            List<String> statements = parseStatements(is, delimiter);

            for (String statement : statements) {
                // parseStatements already drops empty statements, so this check only guards
                // against blank text that slips through.
                if (!statement.isBlank()) {
                    String resolvedStatement = replaceTableName(statement);
                    databaseBridge.executeUpdate(resolvedStatement);
                }
            }
        } catch (IOException | SQLException e) {
            // A 42P17 ends the script quietly: statements after the one that raised it are not
            // run. initialize then still calls ensurePartitionExists.
            if (e instanceof SQLException sqlEx && SQLSTATE_INVALID_OBJECT_DEFINITION.equals(sqlEx.getSQLState())) {
                // A partition covering the same bounds already exists, e.g. created by another node
                log.info(
                    "Partition overlap detected during schema initialization - using existing partition"
                );
            } else {
                throw new OutboxException("Failed to execute DDL script: " + scriptPath, e);
            }
        }
    }

    /**
     * Replace the default table name in SQL scripts with the custom table name.
     * This handles both standalone CREATE TABLE statements and initialization blocks.
     */
    private String replaceTableName(String statement) {
        String defaultTableName = OutboxSqlConstants.DEFAULT_TABLE_NAME;
        // Example: with tableName "my_app_outbox_events", "jfbus_outbox_events_default" becomes
        // "my_app_outbox_events_default". The replacement is plain text, so the default name also
        // changes inside any longer identifier.
        if (defaultTableName.equals(tableName)) {
            return statement; // No replacement needed
        }

        // Plain text replacement of every occurrence of the default name
        String result = statement.replace(defaultTableName, tableName);

        // Also replace uppercase version for databases with case-sensitive identifiers (Oracle, MSSQL)
        String upperDefaultTableName = defaultTableName.toUpperCase();
        // The lower-case pass runs first, then the upper-case one, e.g. JFBUS_OUTBOX_EVENTS
        // becomes MY_APP_OUTBOX_EVENTS. Mixed-case spellings are left unchanged.
        String upperTableName = tableName.toUpperCase();
        result = result.replace(upperDefaultTableName, upperTableName);

        return result;
    }

    /**
     * Parse SQL statements from an input stream using the specified delimiter.
     *
     * @param inputStream The input stream containing SQL statements
     * @param delimiter The statement delimiter (";" for most databases, "/" for Oracle PL/SQL blocks)
     * @return List of parsed SQL statements (without the delimiter)
     * @throws IOException If reading the stream fails
     */
    private List<String> parseStatements(InputStream inputStream, String delimiter)
        throws IOException {
        List<String> statements = new ArrayList<>();
        StringBuilder currentStatement = new StringBuilder();

        try (
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8)
            )
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The trimmed copy is used only for the tests below. The untrimmed line is what
                // gets appended.
                String trimmedLine = line.trim();

                // Skip comment-only lines
                if (trimmedLine.startsWith("--") || trimmedLine.isEmpty()) {
                    // Only whole-line "--" comments are dropped. A comment after SQL on the same
                    // line stays in the statement.
                    continue;
                }

                // For Oracle: "/" on its own line signals end of a PL/SQL block
                if ("/".equals(delimiter) && trimmedLine.equals("/")) {
                    // With "/" as the delimiter, any ";" inside a PL/SQL block stays in the block,
                    // because only a lone "/" line ends a statement.
                    String stmt = currentStatement.toString().trim();
                    if (!stmt.isEmpty()) {
                        statements.add(stmt);
                    }
                    currentStatement = new StringBuilder();
                    continue;
                }

                // For other databases: ";" at end of line signals end of statement
                if (";".equals(delimiter) && trimmedLine.endsWith(";")) {
                    // Append line without trailing semicolon
                    currentStatement.append(line, 0, line.lastIndexOf(';'));
                    // Only a ";" at the end of a line splits, so "a; b" on one line stays a single
                    // statement. The trimmed line ends in ";", so lastIndexOf always finds it in
                    // the untrimmed line.
                    String stmt = currentStatement.toString().trim();
                    if (!stmt.isEmpty()) {
                        statements.add(stmt);
                    }
                    currentStatement = new StringBuilder();
                } else {
                    // The newline stops tokens on consecutive lines from running together.
                    currentStatement.append(line).append("\n");
                }
            }

            // Handle any remaining statement without delimiter
            // Strip trailing ";" if present (common in last statement of SQL scripts)
            String remaining = currentStatement.toString().trim();
            if (!remaining.isEmpty()) {
                // This is reached only with the "/" delimiter, since with ";" any line ending in
                // ";" is split above. For example, "CREATE ... ;" becomes "CREATE ...".
                if (remaining.endsWith(";")) {
                    remaining = remaining.substring(0, remaining.length() - 1).trim();
                }
                if (!remaining.isEmpty()) {
                    statements.add(remaining);
                }
            }
        }

        return statements;
    }
}
