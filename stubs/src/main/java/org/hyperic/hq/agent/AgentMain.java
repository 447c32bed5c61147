package org.hyperic.hq.agent;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.fusesource.hq.plugin.fuse.FuseEnterpriseGroupManager;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.PluginManager;
import org.hyperic.util.config.ConfigResponse;

/**
 * Stand-in for the HQ agent: does the agent's part for one managed server, creating the group
 * manager with the agent's properties and asking it to update the server.
 */
public class AgentMain {

    /**
     * Arguments: the agent home (holding conf/agent.properties and bin/hq-agent.sh), the server's
     * resource id and optionally its install path.
     */
    public static void main(String[] args) throws IOException {
        Properties agentProperties = new Properties();
        try (Reader reader = new FileReader(new File(args[0], "conf/agent.properties"))) {
            agentProperties.load(reader);
        }
        agentProperties.setProperty("agent.install.home", new File(args[0]).getAbsolutePath());
        ConfigResponse config = new ConfigResponse();
        config.setValue("installpath", args.length > 2 ? args[2] : "");
        try {
            new FuseEnterpriseGroupManager(new PluginManager(agentProperties)).updateServer(
                    Integer.parseInt(args[1]), config);
        } catch (PluginException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
