package org.jalrenor.eventing.jfbus.outbox.bridge;

import java.util.List;

/**
 * Provider for retrieving the proper AppBridge based on the tenant ID.
 */
public interface OutboxAppBridgeProvider {

    /**
     * Returns a suitable AppBridge for given tenantId.
     */
    OutboxAppBridge getBridge(String tenantId);

    /**
     * Return all supported tenant IDs.
     */
    List<String> getAllTenants();
}
