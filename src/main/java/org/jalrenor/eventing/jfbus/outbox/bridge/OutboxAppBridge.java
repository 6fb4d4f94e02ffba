package org.jalrenor.eventing.jfbus.outbox.bridge;

/**
 * Application-level bridge for JFBus outbox.
 *
 * The application provides access to database operations through it.
 */
public interface OutboxAppBridge {

    /**
     * Get database bridge for SQL operations.
     */
    OutboxDatabaseBridge getDatabaseBridge();

}
