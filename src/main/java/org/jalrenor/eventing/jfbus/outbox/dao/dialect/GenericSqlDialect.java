package org.jalrenor.eventing.jfbus.outbox.dao.dialect;

import lombok.Getter;

import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlConstants;
import org.jalrenor.eventing.jfbus.outbox.dao.OutboxSqlDialect;

/**
 * Generic SQL dialect for standard relational databases.
 * Base class for the database-specific dialects and fallback for any other database.
 */
public class GenericSqlDialect implements OutboxSqlDialect {

    /**
     * This matches table_name in every schema the connection can see, so a same-named table in
     * another schema also counts.
     */
    private static final String TABLE_EXISTS_SQL_TEMPLATE =
            "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = '%s'";

    @Getter
    protected final String tableName;
    protected final String tableExistsSql;
    protected final String insertSql;
    protected final String selectSqlBase;
    protected final String deleteOldEventsSql;

    /**
     * These statements are built once per dialect. The delete-by-key statement is formatted on
     * each call instead.
     */
    public GenericSqlDialect(String tableName) {
        this.tableName = tableName;
        this.tableExistsSql = TABLE_EXISTS_SQL_TEMPLATE.formatted(tableName);
        this.insertSql = OutboxSqlConstants.INSERT_SQL_TEMPLATE.formatted(tableName);
        this.selectSqlBase = OutboxSqlConstants.SELECT_SQL_TEMPLATE.formatted(tableName);
        this.deleteOldEventsSql = OutboxSqlConstants.DELETE_OLD_EVENTS_SQL_TEMPLATE.formatted(tableName);
    }

    @Override
    public String getTableExistsSql() {
        return tableExistsSql;
    }

    @Override
    public String getInsertSql() {
        return insertSql;
    }

    @Override
    public String getFetchEventsSql(int batchSize) {
        // Example: with batchSize 50 the result is "SELECT ... FROM t ORDER BY created_at ASC, id
        // ASC LIMIT 50".
        return selectSqlBase
                + OutboxSqlConstants.SELECT_ORDER_BY
                + getLimitClause(batchSize);
    }

    @Override
    public String getDeleteEventsSql() {
        return OutboxSqlConstants.DELETE_SQL_TEMPLATE.formatted(tableName);
    }

    @Override
    public String getDeleteOldEventsSql() {
        return deleteOldEventsSql;
    }

    /**
     * Get the LIMIT/FETCH clause for the database.
     * Override in subclasses for database-specific syntax.
     *
     * @param batchSize Maximum number of rows to fetch
     * @return SQL clause for limiting results
     */
    protected String getLimitClause(int batchSize) {
        // batchSize is concatenated into the SQL as is, not bound as a parameter.
        return "LIMIT " + batchSize;
    }
}
