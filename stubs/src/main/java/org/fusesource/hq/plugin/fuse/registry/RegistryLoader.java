package org.fusesource.hq.plugin.fuse.registry;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.linkedin.util.clock.Timespan;
import org.linkedin.zookeeper.client.ZKClient;

/**
 * Stand-in for Fabric's writing of its registry: writes nodes into a ZooKeeper server from a
 * properties file of path=data lines. Parent nodes are created as needed; an empty value makes a
 * node with no data.
 */
public class RegistryLoader {

    /**
     * Writes each node, replacing the data of a node that is there already.
     */
    public static void load(String connectString, Properties nodes) throws Exception {
        ZKClient client = new ZKClient(connectString, Timespan.seconds(30), null);
        client.start();
        try {
            client.waitForStart(Timespan.seconds(30));
            for (String path : nodes.stringPropertyNames()) {
                String data = nodes.getProperty(path);
                client.createOrSetWithParents(path, data.isEmpty() ? null : data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
                        CreateMode.PERSISTENT);
            }
        } finally {
            client.destroy();
        }
    }

    /**
     * Arguments: the registry's connect string (such as 127.0.0.1:2181) and the nodes file.
     */
    public static void main(String[] args) throws Exception {
        Properties nodes = new Properties();
        try (Reader reader = new FileReader(args[1])) {
            nodes.load(reader);
        }
        load(args[0], nodes);
        System.out.println("Loaded " + nodes.size() + " nodes into the Fabric registry at " + args[0]);
    }
}
