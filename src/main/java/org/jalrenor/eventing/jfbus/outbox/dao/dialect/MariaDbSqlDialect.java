package org.jalrenor.eventing.jfbus.outbox.dao.dialect;

/**
 * SQL dialect for MariaDB database.
 * MariaDB is a MySQL-compatible fork with nearly identical syntax and partitioning support.
 *
 * <p>This dialect extends {@link MySqlDialect} since MariaDB uses the same SQL syntax,
 * information_schema structure, and partition management queries.
 */
public class MariaDbSqlDialect extends MySqlDialect {

    /**
     * Inherits MySQL's catalog queries, catch-all name and REORGANIZE-based split unchanged.
     */
    public MariaDbSqlDialect(String tableName) {
        super(tableName);
    }
}
