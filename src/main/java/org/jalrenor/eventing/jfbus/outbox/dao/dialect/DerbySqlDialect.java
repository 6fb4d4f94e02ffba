package org.jalrenor.eventing.jfbus.outbox.dao.dialect;

/**
 * SQL dialect for Apache Derby (DERBY).
 * Derby is a relational database only (no partitioning support).
 */
public class DerbySqlDialect extends GenericSqlDialect {

    private static final String TABLE_EXISTS_SQL_TEMPLATE =
            "SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLENAME = '%s'";

    private final String tableExistsSql;

    public DerbySqlDialect(String tableName) {
        super(tableName);
        // Derby stores unquoted identifiers in upper case, so "jfbus_outbox_events" is looked up
        // as "JFBUS_OUTBOX_EVENTS".
        this.tableExistsSql = TABLE_EXISTS_SQL_TEMPLATE.formatted(tableName.toUpperCase());
    }

    @Override
    public String getTableExistsSql() {
        return tableExistsSql;
    }

    /**
     * Derby uses FETCH FIRST N ROWS ONLY syntax.
     */
    @Override
    protected String getLimitClause(int batchSize) {
        // Example: a batchSize of 100 gives "FETCH FIRST 100 ROWS ONLY" after the ORDER BY.
        return "FETCH FIRST " + batchSize + " ROWS ONLY";
    }
}
