package org.jalrenor.jfbus.client.auth;

import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;

/**
 * Implementations add credentials by changing the given maps in place; nothing is returned.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param query Query parameters map.
     * @param headers   HTTP header parameters map.
     * @param cookies   HTTP cookies map.
     */
    void applyToParams(MultiValueMap<String, String> query, HttpHeaders headers, MultiValueMap<String, String> cookies);
}
