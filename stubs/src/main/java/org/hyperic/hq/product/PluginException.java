package org.hyperic.hq.product;

/**
 * Stand-in for the HQ agent's PluginException, the error that a plug-in reports to the agent.
 */
public class PluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
