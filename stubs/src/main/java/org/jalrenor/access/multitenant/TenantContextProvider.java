// Stand-in for the outside multi-tenancy API (not this project's code): only what the library calls.
package org.jalrenor.access.multitenant;

/**
 * Tells the current tenant; supplied by the application.
 */
public interface TenantContextProvider {

    boolean isEnabled();

    String getTenantId();
}
