package org.hyperic.hq.product;

import java.util.Properties;

/**
 * Stand-in for the HQ agent's PluginManager: hands the agent's properties to the plug-ins it
 * creates.
 */
public class PluginManager {

    private Properties properties;

    public PluginManager(Properties properties) {
        this.properties = properties;
    }

    /**
     * @return the agent property, or null when the agent has none by that name
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
