package org.jalrenor.eventing.jfbus.outbox.bridge;

/**
 * Database engine type detected from the database product name.
 */
public enum DatabaseType {
    POSTGRESQL,
    MYSQL,
    MARIADB,
    ORACLE,
    MSSQL,
    DERBY,
    GENERIC;

    /**
     * Detects the database type from the JDBC product name reported by
     * {@link java.sql.DatabaseMetaData#getDatabaseProductName()}.
     * <p>
     * For example: "PostgreSQL" → POSTGRESQL, "Oracle" → ORACLE, etc.
     *
     * @param productName the product name from {@code DatabaseMetaData.getDatabaseProductName()}
     * @return the detected DatabaseType, or GENERIC if not recognized
     */
    public static DatabaseType fromProductName(String productName) {
        // Null or blank names map to GENERIC.
        if (productName == null || productName.isBlank()) {
            return GENERIC;
        }
        // Matching is case-insensitive and by substring, so a name with extra words, such as
        // "PostgreSQL 15", still maps.
        String normalized = productName.toLowerCase().trim();

        if (normalized.contains("postgresql"))          return POSTGRESQL;
        // Checked before MySQL, so a name containing both words maps to MARIADB.
        if (normalized.contains("mariadb"))             return MARIADB;
        if (normalized.contains("mysql"))               return MYSQL;
        if (normalized.contains("oracle"))              return ORACLE;
        // "mssql" matches only as the whole name, not as a substring.
        if (normalized.contains("microsoft sql server") || normalized.equals("mssql"))
                                                        return MSSQL;
        if (normalized.contains("apache derby") || normalized.contains("derby"))
                                                        return DERBY;

        return GENERIC;
    }
}
