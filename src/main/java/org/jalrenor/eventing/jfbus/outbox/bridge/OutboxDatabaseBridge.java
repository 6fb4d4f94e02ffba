package org.jalrenor.eventing.jfbus.outbox.bridge;

import java.sql.SQLException;
import java.util.List;

/**
 * SQL operations bridge for outbox event store.
 *
 * Provides generic SQL operations that outbox needs; the application implements them.
 *
 * All SQL methods may throw SQLException.
 */
public interface OutboxDatabaseBridge {

    /**
     * Execute a SELECT query and map the {@link java.sql.ResultSet} to a result.
     *
     * @param extractor the callback that processes the {@link java.sql.ResultSet}
     * @param sql       the SELECT statement (may contain ? placeholders)
     * @param params    parameters for the statement
     * @return the value returned by {@code extractor.extract()}
     * @throws SQLException if query execution fails
     */
    <T> T executeSelect(ResultSetExtractor<T> extractor, String sql, Object... params) throws SQLException;

    /**
     * Execute an UPDATE, INSERT, or DELETE statement.
     *
     * @param sql    the SQL update statement
     * @param params parameters for the statement
     * @return number of rows affected
     * @throws SQLException if update fails
     */
    int executeUpdate(String sql, Object... params) throws SQLException;

    /**
     * Execute an UPDATE with a query timeout.
     *
     * @param timeoutSeconds query timeout in seconds
     * @param sql    the SQL update statement
     * @param params parameters for the statement
     * @return number of rows affected
     * @throws SQLException if update fails
     */
    int executeUpdateWithTimeout(int timeoutSeconds, String sql, Object... params) throws SQLException;

    /**
     * Execute a batch UPDATE/INSERT.
     *
     * @param sql         the SQL batch statement
     * @param batchParams list of parameter arrays for each batch item
     * @throws SQLException if batch update fails
     */
    void executeBatch(String sql, List<Object[]> batchParams) throws SQLException;

    /**
     * Get the database type for dialect-specific optimizations.
     *
     * @return detected DatabaseType, or GENERIC as fallback
     */
    DatabaseType getDatabaseType();
}
