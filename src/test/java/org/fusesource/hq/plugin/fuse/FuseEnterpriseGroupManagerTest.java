package org.fusesource.hq.plugin.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.fusesource.hq.plugin.fuse.registry.RegistryLoader;
import org.hyperic.hq.hqapi1.HQApi;
import org.hyperic.hq.hqapi1.HQConnection;
import org.hyperic.hq.hqapi1.types.GroupResponse;
import org.hyperic.hq.hqapi1.types.Resource;
import org.hyperic.hq.hqapi1.types.ResponseStatus;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.PluginManager;
import org.hyperic.hq.server.HQServer;
import org.hyperic.util.config.ConfigResponse;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the group manager as the agent does, against a real ZooKeeper registry and the HQ server
 * stand-in, and checks the groups that the HQ server then holds.
 */
public class FuseEnterpriseGroupManagerTest {

    /**
     * Created once in startRegistry and shut down in stopRegistry, so every test reads the same
     * registry data.
     */
    private static ServerCnxnFactory registry;
    /**
     * Loopback connect string of that registry, given as zookeeper.url to servers 10, 20 and 50.
     */
    private static String            registryUrl;
    private static Properties        inventory = new Properties();
    /**
     * Port of the current test's HQ server; members queries it, and the fake agent script prints
     * it.
     */
    private int                      hqPort;
    /**
     * A null value leaves agent.install.home out of the agent properties built in update.
     */
    private File                     agentHome;

    @BeforeClass
    public static void startRegistry() throws Exception {
        // One temporary folder serves as both the snapshot folder and the log folder passed at
        // startup.
        File data = Files.createTempDirectory("registry").toFile();
        int port = freePort();
        registryUrl = "127.0.0.1:" + port;
        // Binds to loopback only, allowing at most 10 connections from one client address; the
        // server started below ticks every 200 ms.
        registry = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        registry.startup(new ZooKeeperServer(data, data, 200));
        Properties nodes = new Properties();
        // Prefix of the version 1.0 nodes; the two container nodes just below map root and child
        // to that version.
        String v = "/fabric/configs/versions/1.0/";
        nodes.setProperty("/fabric/configs/containers/root", "1.0");
        nodes.setProperty("/fabric/configs/containers/child", "1.0");
        // Profiles of each container in version 1.0: root has east, camel and mq-base, and child
        // has only west.
        nodes.setProperty(v + "containers/root", "east camel mq-base");
        nodes.setProperty(v + "containers/child", "west");
        // The data of east, "mq-base base", lists the profiles it inherits from; the tests expect
        // base to get a Children group holding east, and mq-base to get none.
        nodes.setProperty(v + "profiles/east", "mq-base base");
        // Both brokers name group=orders, one in east (on root) and one in west (on child), and
        // the tests expect them to join in one Fuse MQ Cluster orders group.
        nodes.setProperty(v + "profiles/east/org.fusesource.mq.fabric.server-east.properties", "group=orders");
        nodes.setProperty(v + "profiles/west/org.fusesource.mq.fabric.server-broker.properties", "group=orders");
        // Profiles with no parents and no configuration, loaded as nodes without data.
        nodes.setProperty(v + "profiles/camel", "");
        nodes.setProperty(v + "profiles/base", "");
        nodes.setProperty(v + "profiles/mq-base", "");
        RegistryLoader.load(registryUrl, nodes);

        // Platform 1 is the parent of every server and each service's parent is its server, so
        // HQServer nests them in that order.
        resource("platform.1", "host", "Linux", null);
        server(10, "root", registryUrl);
        // Server 10 (container root) has a broker, two queues and a Camel context.
        resource("service.11", "broker", "MQ Broker", "10");
        resource("service.12", "q1", "MQ Queue", "10");
        resource("service.13", "q2", "MQ Queue", "10");
        resource("service.14", "routes", "Camel Context", "10");
        // Server 20 (container child) has the second broker of the orders cluster.
        server(20, "child", registryUrl);
        resource("service.21", "broker2", "MQ Broker", "20");
        // Server 30 has no zookeeper.url, server 40 points at a port with no ZooKeeper behind it,
        // and server 50 names a container that has no node in the registry.
        server(30, "root", null);
        server(40, "root", "127.0.0.1:" + freePort());
        server(50, "ghost", registryUrl);
    }

    @AfterClass
    public static void stopRegistry() {
        registry.shutdown();
    }

    @Before
    public void startHQServer() throws Exception {
        // A new port per test gives a new HQServer with no groups; earlier ones stay bound, since
        // HQServer keeps them referenced.
        hqPort = freePort();
        HQServer.listen(new HQServer(inventory, "hqadmin", "hqadmin"), hqPort);
        // The script prints the two lines from which the group manager reads the HQ server's
        // address, as the agent's status output would.
        agentHome = agentHome("echo 'Server IP address: 127.0.0.1'; echo 'Server port: " + hqPort + "'");
    }

    @Test
    public void profileGroupsHoldPlatformServerAndServicesOnce() throws Exception {
        // Updating twice and still finding each member only once checks that a repeated update
        // adds no duplicates.
        update(10);
        update(10);
        // Group names are "Fuse Profile <profile>:<version>" followed by the member kind and
        // prototype.
        assertEquals(Arrays.asList("host"), members("Fuse Profile camel:1.0 Platform Linux"));
        assertEquals(Arrays.asList("root"), members("Fuse Profile camel:1.0 Server Fuse Container"));
        assertEquals(Arrays.asList("q1", "q2"), members("Fuse Profile camel:1.0 Service MQ Queue"));
        // The profile's top group holds its per-type groups as members, listed by group name.
        assertEquals(Arrays.asList("Fuse Profile camel:1.0 Platform Linux",
                "Fuse Profile camel:1.0 Server Fuse Container", "Fuse Profile camel:1.0 Service Camel Context",
                "Fuse Profile camel:1.0 Service MQ Broker", "Fuse Profile camel:1.0 Service MQ Queue"),
                members("Fuse Profile camel:1.0"));
        // Root lists mq-base too, yet the tests expect no group for it.
        assertNull(members("Fuse Profile mq-base:1.0"));
    }

    @Test
    public void mqClusterGroupsAreSharedAcrossProfiles() throws Exception {
        // With only camel included, east is skipped, so no cluster group exists yet.
        update(10, "profiles.include", "camel");
        assertNull(members("Fuse MQ Cluster orders"));
        // Servers 10 and 20 are updated in turn, and the cluster group must collect broker from
        // root and broker2 from child.
        update(10);
        update(20);
        assertEquals(Arrays.asList("broker", "broker2"), members("Fuse MQ Cluster orders Service MQ Broker"));
        assertEquals(Arrays.asList("q1", "q2"), members("Fuse MQ Cluster orders Service MQ Queue"));
        // The cluster's top group holds its service groups plus the platform and server groups of
        // both profiles that carry the orders broker.
        assertEquals(Arrays.asList("Fuse MQ Cluster orders Service MQ Broker", "Fuse MQ Cluster orders Service MQ Queue",
                "Fuse Profile east:1.0 Platform Linux", "Fuse Profile east:1.0 Server Fuse Container",
                "Fuse Profile west:1.0 Platform Linux", "Fuse Profile west:1.0 Server Fuse Container"),
                members("Fuse MQ Cluster orders"));
    }

    @Test
    public void parentProfilesGetChildrenGroupsUnlessSwitchedOff() throws Exception {
        // With parentGroups off, base, which east inherits from, gets no groups at all.
        update(10, "profiles.parentGroups", "false");
        assertNull(members("Fuse Profile base:1.0"));
        // By default the parent base gets a Children group naming east's top group, and a server
        // group for root.
        update(10);
        assertEquals(Arrays.asList("Fuse Profile east:1.0"), members("Fuse Profile base:1.0 Children"));
        assertEquals(Arrays.asList("root"), members("Fuse Profile base:1.0 Server Fuse Container"));
        // mq-base is a parent of east too, yet gets no Children group.
        assertNull(members("Fuse Profile mq-base:1.0 Children"));
    }

    @Test
    public void profilesAreFilteredByWholeNameAndExcludeWins() throws Exception {
        // Exclude holds camel, so camel is dropped though it is included; ea matches no profile
        // because names are compared whole, so east stays; base is in neither list and is dropped.
        update(10, "profiles.include", "east camel", "profiles.exclude", "camel ea");
        assertEquals(Arrays.asList("root"), members("Fuse Profile east:1.0 Server Fuse Container"));
        assertNull(members("Fuse Profile camel:1.0"));
        assertNull(members("Fuse Profile base:1.0"));
    }

    @Test
    public void switchedOffTouchesNeitherHQNorRegistry() throws Exception {
        // No agent home is set, and update must still succeed with profileGroups off; the null
        // check below confirms that no group was made.
        agentHome = null;
        update(10, "profiles.profileGroups", "false");
        assertNull(members("Fuse Profile camel:1.0"));
    }

    @Test
    public void serverWithoutRegistryGetsNoGroups() throws Exception {
        // Server 30 carries no zookeeper.url, and the update must end without an error and without
        // groups.
        update(30);
        assertNull(members("Fuse Profile camel:1.0"));
        assertNull(members("Fuse Profile east:1.0"));
    }

    @Test
    public void configuredUserAndPortReachTheHQServer() throws Exception {
        // A second HQ server on its own port accepts only ops/secret, while the agent script still
        // prints hqPort, so the port setting must win over it.
        int port = freePort();
        HQServer.listen(new HQServer(inventory, "ops", "secret"), port);
        // Only the port is set, so the default credentials reach the second server and get a
        // LoginFailure.
        assertError("[LoginFailure]", 10, "port", "" + port);
        update(10, "port", "" + port, "user", "ops", "password", "secret");
        // From here members must query the second server, with that server's credentials.
        hqPort = port;
        assertEquals(Arrays.asList("root"), members("Fuse Profile camel:1.0 Server Fuse Container", "ops", "secret"));
    }

    @Test
    public void agentStatusErrors() throws Exception {
        // A status script that writes to stderr and exits with 3; the error message must carry the
        // stderr text.
        agentHome = agentHome("echo 'agent not running' >&2; exit 3");
        assertError("Error getting Agent host and port: agent not running", 10);
        // The port is printed but no IP address line, so no HQ host can be read.
        agentHome = agentHome("echo 'Server port: " + hqPort + "'");
        assertError("Error getting HQ Server host from:", 10);
    }

    @Test
    public void unknownServerIsAnError() throws Exception {
        // Server 99 is in no inventory; the message carries the installpath set in update.
        assertError("Error getting Server Resource for [/opt/fuse]: [ObjectNotFound]", 99);
    }

    @Test
    public void registryErrors() throws Exception {
        // Server 40's registry port has no listener, so the connect gives up after the 1 second
        // set in update; server 50 names a container with no registry node.
        assertError("Unable to connect to Fabric Registry in 1 seconds", 40);
        assertError("Error getting Server info from Fabric Registry", 50);
    }

    /**
     * Runs a fresh PluginManager and group manager for each call, so only the HQ server and the
     * registry carry state between calls; settings are key/value pairs, and each key gets the
     * fuse.hq. prefix (port becomes fuse.hq.port).
     */
    private void update(int serverId, String... settings) throws PluginException {
        Properties agentProperties = new Properties();
        if (agentHome != null) {
            agentProperties.setProperty("agent.install.home", agentHome.getPath());
        }
        // One second keeps the unreachable-registry test short; a setting passed in can still
        // override it, because the loop runs after this line.
        agentProperties.setProperty("fuse.hq.registry.timeout", "1");
        for (int i = 0; i < settings.length; i += 2) {
            agentProperties.setProperty("fuse.hq." + settings[i], settings[i + 1]);
        }
        ConfigResponse config = new ConfigResponse();
        // The tests expect /opt/fuse to appear in the error message for an unknown server.
        config.setValue("installpath", "/opt/fuse");
        new FuseEnterpriseGroupManager(new PluginManager(agentProperties)).updateServer(serverId, config);
    }

    /**
     * Passes only when update throws a PluginException whose message contains the text; the full
     * message is shown when the check fails.
     */
    private void assertError(String message, int serverId, String... settings) {
        try {
            update(serverId, settings);
            fail("no PluginException");
        } catch (PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * Credentials of the HQ server started in startHQServer.
     */
    private List<String> members(String group) throws Exception {
        return members(group, "hqadmin", "hqadmin");
    }

    /**
     * @return the sorted names of the group's members, or null when the HQ server has no such group
     */
    private List<String> members(String group, String user, String password) throws Exception {
        Properties connection = new Properties();
        connection.setProperty("host", "127.0.0.1");
        connection.setProperty("port", "" + hqPort);
        connection.setProperty("user", user);
        connection.setProperty("password", password);
        GroupResponse response = new HQApi(new HQConnection(connection)).getGroupApi().getGroup(group);
        // Any FAILURE gives null, a wrong user or password included, not only a missing group.
        if (response.getStatus() != ResponseStatus.SUCCESS) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Resource member : response.getGroup().getResource()) {
            names.add(member.getName());
        }
        // Sorted so the assertions don't depend on the order in which members were added.
        Collections.sort(names);
        return names;
    }

    /**
     * Writes status as the body of a /bin/sh script at bin/hq-agent.sh under a new folder and
     * marks it executable; each call makes its own folder, so a test can swap agent homes freely.
     */
    private static File agentHome(String status) throws Exception {
        // A space in the install path, as agent installs often have.
        File home = Files.createTempDirectory("hq agent").toFile();
        File script = new File(home, "bin/hq-agent.sh");
        script.getParentFile().mkdirs();
        Files.writeString(script.toPath(), "#!/bin/sh\n" + status + "\n");
        script.setExecutable(true);
        return home;
    }

    /**
     * Adds a Fuse Container server on platform 1 with its Karaf container name; zookeeper.url is
     * left out when registryUrl is null.
     */
    private static void server(int id, String container, String registryUrl) {
        resource("server." + id, container, "Fuse Container", "1");
        inventory.setProperty("server." + id + ".property.karaf.name", container);
        if (registryUrl != null) {
            inventory.setProperty("server." + id + ".property.zookeeper.url", registryUrl);
        }
    }

    /**
     * Adds the name, the prototype and, when given, the parent's id under key kind.id; platforms
     * pass null.
     */
    private static void resource(String key, String name, String prototype, String parent) {
        inventory.setProperty(key + ".name", name);
        inventory.setProperty(key + ".prototype", prototype);
        if (parent != null) {
            inventory.setProperty(key + ".parent", parent);
        }
    }

    /**
     * Port 0 lets the system pick a free loopback port; the socket is closed on return so that the
     * caller can bind the port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
