package org.jalrenor.eventing.jfbus.outbox.bridge;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Callback interface for extracting a result from a JDBC {@link ResultSet} after a SELECT.
 *
 * @param <T> the extracted result type
 */
@FunctionalInterface
public interface ResultSetExtractor<T> {

    /**
     * Extract a result from the given {@link ResultSet}.
     *
     * @param resultSet the JDBC ResultSet to read
     * @return the extracted result
     * @throws SQLException if a database access error occurs
     */
    T extract(ResultSet resultSet) throws SQLException;
}
