/*
 * Keeps configuration values in a plain string-to-string map.
 */
package org.hyperic.util.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the HQ agent's ConfigResponse: the configuration values of a managed resource.
 */
public class ConfigResponse {

    private Map<String, String> values = new HashMap<>();

    public String getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }
}
