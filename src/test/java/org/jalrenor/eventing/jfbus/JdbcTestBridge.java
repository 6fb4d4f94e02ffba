/*
 * Serves as both the application bridge and the database bridge of the outbox over plain JDBC.
 * Each call opens its own connection through DriverManager, prepares the statement, binds the
 * parameters by position and closes everything in try-with-resources, so nothing stays open
 * between calls. Connections start in JDBC's default auto-commit mode, so each call is its own
 * transaction.
 */
package org.jalrenor.eventing.jfbus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.jalrenor.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.ResultSetExtractor;

/**
 * The application's part of the outbox in the tests: plain JDBC over a URL, one connection per call.
 */
public class JdbcTestBridge implements OutboxAppBridge, OutboxDatabaseBridge {

    /**
     * System properties pg.url and mariadb.url override these defaults, which point at local
     * servers.
     */
    public static final String PG_URL = System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/test?user=postgres");
    public static final String MARIADB_URL = System.getProperty("mariadb.url", "jdbc:mariadb://127.0.0.1:3306/test?user=root");

    private final String url;
    private final DatabaseType type;

    /**
     * Takes the type as given, so a test can treat one server as another type, for example the
     * MariaDB URL as MYSQL.
     */
    public JdbcTestBridge(String url, DatabaseType type) {
        this.url = url;
        this.type = type;
    }

    /**
     * Opens one connection only to read the product name, which DatabaseType.fromProductName maps
     * to a type.
     */
    public JdbcTestBridge(String url) throws SQLException {
        this.url = url;
        try (Connection connection = DriverManager.getConnection(url)) {
            this.type = DatabaseType.fromProductName(connection.getMetaData().getDatabaseProductName());
        }
    }

    @Override
    public OutboxDatabaseBridge getDatabaseBridge() {
        // The same object plays both roles, so it returns itself.
        return this;
    }

    @Override
    public <T> T executeSelect(ResultSetExtractor<T> extractor, String sql, Object... params) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = prepare(connection, sql, params)) {
            // The extractor must read everything it needs here, because the connection closes on
            // return; closing the statement also closes its result set.
            return extractor.extract(statement.executeQuery());
        }
    }

    @Override
    public int executeUpdate(String sql, Object... params) throws SQLException {
        // In JDBC a query timeout of zero means no limit.
        return executeUpdateWithTimeout(0, sql, params);
    }

    @Override
    public int executeUpdateWithTimeout(int timeoutSeconds, String sql, Object... params) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = prepare(connection, sql, params)) {
            statement.setQueryTimeout(timeoutSeconds);
            return statement.executeUpdate();
        }
    }

    @Override
    public void executeBatch(String sql, List<Object[]> batchParams) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : batchParams) {
                bind(statement, params);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    @Override
    public DatabaseType getDatabaseType() {
        return type;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1; setObject leaves the choice of SQL type to the
            // driver.
            statement.setObject(i + 1, params[i]);
        }
    }
}
