package org.jalrenor.eventing.jfbus.outbox.dao.dialect;

/**
 * SQL dialect for Microsoft SQL Server (MSSQL).
 */
public class MsSqlDialect extends GenericSqlDialect {

    private static final String TABLE_EXISTS_SQL_TEMPLATE =
            "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '%s'";

    private final String tableExistsSql;

    public MsSqlDialect(String tableName) {
        super(tableName);
        // The name is matched as given, with no upper-casing as Derby does.
        this.tableExistsSql = TABLE_EXISTS_SQL_TEMPLATE.formatted(tableName);
    }

    @Override
    public String getTableExistsSql() {
        return tableExistsSql;
    }

    /**
     * SQL Server uses OFFSET ... FETCH NEXT N ROWS ONLY syntax.
     */
    @Override
    protected String getLimitClause(int batchSize) {
        // SQL Server only accepts FETCH NEXT after an OFFSET clause, and both need the ORDER BY
        // that the base query supplies.
        return "OFFSET 0 ROWS FETCH NEXT " + batchSize + " ROWS ONLY";
    }
}
