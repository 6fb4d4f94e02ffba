/*
 * Serves one fixed OutboxAppBridge whatever tenant ID is passed, null included, and reports a
 * single tenant under a constant ID.
 */
package org.jalrenor.eventing.jfbus.outbox.bridge;

import java.util.List;

/**
 * Single-tenant implementation of {@link OutboxAppBridgeProvider}.
 * It always returns the same provided {@link OutboxAppBridge}.
 */
public class SingleTenantAppBridgeProvider implements OutboxAppBridgeProvider {
    private final OutboxAppBridge appBridge;
    public static final String DEFAULT_TENANT_ID = "default-tenant-id";
    private final List<String> oneTenant;

    public SingleTenantAppBridgeProvider(OutboxAppBridge appBridge) {
        // Rejecting null here means getBridge never returns null.
        if (appBridge == null) throw new IllegalArgumentException("appBridge must not be null");
        this.appBridge = appBridge;
        // Built once with List.of, so it is unmodifiable and every getAllTenants call returns the
        // same instance.
        oneTenant = List.of(DEFAULT_TENANT_ID);
    }

    @Override
    public OutboxAppBridge getBridge(String ignore) {
        return appBridge;
    }

    @Override
    public List<String> getAllTenants() {
        return oneTenant;
    }
}
