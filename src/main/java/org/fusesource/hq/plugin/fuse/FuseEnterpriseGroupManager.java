/*
 * Sorts the HQ resources of a Fabric-managed Fuse server into HQ groups built from the profiles
 * held in the ZooKeeper registry. updateServer is the entry point. On first use it reads the HQ
 * server address from the local agent's status command and opens an HQApi connection. It then
 * loads the server resource and, only if that resource has a zookeeper.url property, reads the
 * container's version and profile list from the registry. For each allowed profile,
 * createUpdateGroups builds platform, server, service, MQ cluster and mixed profile groups, then
 * recurses into parent profiles. Settings come through AgentProperties.
 */
package org.fusesource.hq.plugin.fuse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.hyperic.hq.hqapi1.GroupApi;
import org.hyperic.hq.hqapi1.HQApi;
import org.hyperic.hq.hqapi1.HQConnection;
import org.hyperic.hq.hqapi1.ResourceApi;
import org.hyperic.hq.hqapi1.types.Group;
import org.hyperic.hq.hqapi1.types.GroupResponse;
import org.hyperic.hq.hqapi1.types.GroupsResponse;
import org.hyperic.hq.hqapi1.types.Resource;
import org.hyperic.hq.hqapi1.types.ResourceProperty;
import org.hyperic.hq.hqapi1.types.ResourcePrototype;
import org.hyperic.hq.hqapi1.types.ResourceResponse;
import org.hyperic.hq.hqapi1.types.Response;
import org.hyperic.hq.hqapi1.types.ResponseStatus;
import org.hyperic.hq.hqapi1.types.ServiceError;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.PluginManager;
import org.hyperic.util.config.ConfigResponse;
import org.linkedin.util.clock.Timespan;
import org.linkedin.zookeeper.client.ZKClient;

/**
 * Pulls Fabric profile information from the ZooKeeper registry and uses it
 * to organize the HQ resources of Fuse servers into groups.
 *
 */
public class FuseEnterpriseGroupManager implements Watcher {

    /**
     * Used as both the default user name and the default password stored in the constructor.
     */
    private static final String                 DEFAULT_HQ_USER_PASSWORD     = "hqadmin";
    private static final String                 LINE_SEPARATOR               = System.getProperty("line.separator");
    /**
     * Joined in front of the numeric server id to form the id string passed to getResource, e.g.
     * id 10601 becomes "2:10601".
     */
    private final static String                 SERVER_RESOURCE_TYPE         = "2:";
    /**
     * Seconds; used as the ZKClient timeout and also as the single extra wait before updateServer
     * gives up on connecting.
     */
    private static final String                 DEFAULT_TIMEOUT_SECONDS      = "60";
    private static final String                 DEFAULT_PARENT_GROUPS        = "true";
    private static final String                 DEFAULT_PROFILE_GROUPS       = "true";
    /**
     * Becomes "(.*)" once spaces are turned into alternatives, so by default every profile name is
     * included.
     */
    private static final String                 DEFAULT_PROFILE_INCLUDES     = ".*";
    /**
     * Space-separated regexes that are always appended to any user-supplied excludes; each becomes
     * its own alternative in the compiled pattern.
     */
    private static final String                 DEFAULT_PROFILE_EXCLUDES     = "fabric-ensemble.* mq-base";

    /**
     * Both patterns use MULTILINE so ^ and $ anchor each line of the status output; the host group
     * takes only digits and dots, so a host name on that line does not match.
     */
    private static final Pattern                HOST_PATTERN                 = Pattern.compile(
                                                                                 "^Server IP address:\\s*([0-9\\.]+)$",
                                                                                 Pattern.MULTILINE);
    private static final Pattern                PORT_PATTERN                 = Pattern.compile(
                                                                                 "^Server port:\\s*([0-9]+)$",
                                                                                 Pattern.MULTILINE);

    private Log                                 log                          = LogFactory
                                                                                 .getLog(FuseEnterpriseGroupManager.class);
    /**
     * Supplies agent.install.home in initConnection and backs every AgentProperties lookup.
     */
    private PluginManager                       pluginManager;
    /**
     * Stays null until the first updateServer call that passes the profile-group check;
     * initConnection sets it then and later calls reuse it.
     */
    private HQApi                               hqapi                        = null;
    private Properties                          agentProps;
    /**
     * Both patterns are compiled once here and must match a profile name in full, see
     * profileImportAllowed.
     */
    private Pattern                             profilesExcludePattern;
    private Pattern                             profilesIncludePattern;
    /**
     * Gates the recursion into parent profiles in createUpdateGroups.
     */
    private boolean                             allowParentGroups;
    /**
     * When false, updateServer returns at once and no groups are touched.
     */
    private boolean                             allowProfileGroups;

    public FuseEnterpriseGroupManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
        // Create a wrapper Properties class that delegates to either Agent
        // properties, environmental values or their own.
        this.agentProps = new AgentProperties(pluginManager);
        // Look for properties first in agent properties, then environmental variables or lastly use defaults.
        agentProps.setProperty("fuse.hq.user", DEFAULT_HQ_USER_PASSWORD);
        // setProperty is not overridden, so these entries land in the wrapper's own table, which
        // its getProperty checks last.
        agentProps.setProperty("fuse.hq.password", DEFAULT_HQ_USER_PASSWORD);
        // Create a Regex Pattern with an exclude list
        String profilesExcluded = agentProps.getProperty("profiles.exclude", "");
        // Always exclude the default profiles
        if (!profilesExcluded.isEmpty()) {
            // The space keeps the user list and the defaults as separate alternatives once spaces
            // become ")|(".
            profilesExcluded += " ";
        }
        profilesExcluded += DEFAULT_PROFILE_EXCLUDES;
        // Example: profiles.exclude "a b" gives "(a)|(b)|(fabric-ensemble.*)|(mq-base)"; with no
        // setting it gives "(fabric-ensemble.*)|(mq-base)".
        this.profilesExcludePattern = Pattern.compile("(" + profilesExcluded.replace(" ", ")|(") + ")");
        // Create a Regex Pattern with an include list
        this.profilesIncludePattern = Pattern.compile("("
                + agentProps.getProperty("profiles.include", DEFAULT_PROFILE_INCLUDES).replace(" ", ")|(") + ")");
        // Boolean.parseBoolean returns true only for "true" in any letter case, so any other text
        // turns the feature off.
        this.allowProfileGroups = Boolean.parseBoolean(agentProps.getProperty("profiles.profileGroups",
                DEFAULT_PROFILE_GROUPS));
        this.allowParentGroups = Boolean.parseBoolean(agentProps.getProperty("profiles.parentGroups",
                DEFAULT_PARENT_GROUPS));
        // The include and exclude patterns are logged only when profile groups are enabled, since
        // they are unused otherwise.
        if (allowProfileGroups == false) {
            log.warn("Profile Groups have been DISABLED for this agent");
        } else {
            if (allowParentGroups == false) {
                log.warn("Parent Profile Groups have been DISABLED for this agent");
            }
            log.info(String.format("Profile includes [%s]", profilesIncludePattern.pattern()));
            log.info(String.format("Profile excludes [%s]", profilesExcludePattern.pattern()));
        }
    }

    /**
     * Start the HQApi based on Agent Properties and the status of the Agent.
     * 
     * @throws PluginException
     */
    private void initConnection() throws PluginException {
        // Read the HQ server host and port from the agent's status output.
        String agentInstallPath = pluginManager.getProperty("agent.install.home");
        String port = null;
        String host = null;
        try {
            // A backslash separator means Windows, where the batch version of the agent script is
            // run.
            String ext = File.separator.equals("\\") ? ".bat" : ".sh";
            String cmd = agentInstallPath + File.separator + "bin" + File.separator + "hq-agent" + ext;
            // Runs the agent control script with "status"; its standard output is searched for
            // "Server IP address:" and "Server port:" lines.
            Process process = Runtime.getRuntime().exec(new String[] { cmd, "status" });
            // Closing stdin gives the script end-of-input, since nothing is ever written to it.
            process.getOutputStream().close();
            // Waits for exit before reading; a non-zero exit code turns the error stream text into
            // a PluginException.
            if (process.waitFor() != 0) {
                String msg = "Error getting Agent host and port: " + readStream(process.getErrorStream());
                process.destroy();
                log.error(msg);
                throw new PluginException(msg);
            }
            String output = readStream(process.getInputStream());
            process.destroy();
            Matcher hostMatcher = HOST_PATTERN.matcher(output);
            // find() takes the first matching line; a line "Server port: N" yields N the same way
            // below.
            if (hostMatcher.find()) {
                host = hostMatcher.group(1);
            }
            if (null == host) {
                String msg = "Error getting HQ Server host from:" + LINE_SEPARATOR + output;
                log.error(msg);
                // This IOException is caught below and rewrapped, so every failure leaves as
                // PluginException with hqapi still null, and the next updateServer tries again.
                throw new IOException(msg);
            }
            Matcher portMatcher = PORT_PATTERN.matcher(output);
            if (portMatcher.find()) {
                port = portMatcher.group(1);
            }
            if (null == port) {
                String msg = "Error getting HQ Server port from:" + LINE_SEPARATOR + output;
                log.error(msg);
                throw new IOException(msg);
            }
        } catch (IOException e) {
            throw new PluginException("Error getting Agent status " + e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new PluginException("Error getting Agent status " + e.getMessage(), e);
        }
        // Finally, Initialize the connection
        agentProps.setProperty("fuse.hq.host", host);
        // Host and port go into the wrapper's own table before HQConnection is built from it.
        agentProps.setProperty("fuse.hq.port", port);
        HQConnection connection = new HQConnection(agentProps);
        hqapi = new HQApi(connection);
    }

    /**
     * Query HQ and Zookeeper to turn the flat view of an application into one
     * that is layered by profile and version. This is done by creating groups.
     * 
     * @param serverId
     * @param serverConfig
     * @throws PluginException
     */
    public void updateServer(int serverId, ConfigResponse serverConfig) throws PluginException {
        if (allowProfileGroups == false) {
            return;
        }
        // Initialize connection to HQ if needed.
        if (hqapi == null) {
            // The connection is opened lazily and only once; later calls reuse hqapi.
            initConnection();
        }

        String installPath = serverConfig.getValue("installpath");
        ResourceResponse resourceResponse;
        try {
            // Look up the server resource.
            ResourceApi resourceApi = hqapi.getResourceApi();
            resourceResponse = resourceApi.getResource(SERVER_RESOURCE_TYPE + serverId, true, true);
            assertSuccess(resourceResponse, "Error getting Server Resource for [" + installPath + "]");

        } catch (IOException e) {
            throw new PluginException("Error getting Server Resource for [" + installPath + "]: " + e.getMessage(), e);
        }
        // Reached only after assertSuccess, so the response holds a resource.
        Resource serverResource = resourceResponse.getResource();

        // Quickly test if we are in Fabric or not.
        String zookeeperUrl = null;
        // The first zookeeper.url property wins; a server without one is treated as non-Fabric and
        // the method ends with no work.
        for (ResourceProperty serverProperty : serverResource.getResourceProperty()) {
            if (serverProperty.getKey().equals("zookeeper.url")) {
                zookeeperUrl = serverProperty.getValue();
                break;
            }
        }

        // Continue only if Fabric.
        if (zookeeperUrl != null) {
            log.info("Processing Fabric Groups for Server " + serverId);

            // A flat copy of every resource property, used below for the karaf.name lookup; a
            // repeated key keeps its last value.
            Properties serverProps = new Properties();
            for (ResourceProperty serverProperty : serverResource.getResourceProperty()) {
                serverProps.setProperty(serverProperty.getKey(), serverProperty.getValue());
            }

            // Connect to registry in a block in case anything goes wrong.
            Timespan fabricTimeout = Timespan.seconds(Long.valueOf(agentProps.getProperty("registry.timeout",
                    DEFAULT_TIMEOUT_SECONDS)));
            // This object is the Watcher, so session events from the client reach process.
            ZKClient client = new ZKClient(zookeeperUrl, fabricTimeout, this);
            try {

                client.start();
                // Connection is checked now and once more after sleeping the whole timeout, with
                // no polling between, so a slow connect always costs the full wait.
                if (!client.isConnected()) {
                    Thread.sleep(fabricTimeout.getDurationInMilliseconds());
                    if (!client.isConnected()) {
                        throw new PluginException("Unable to connect to Fabric Registry in "
                                + fabricTimeout.getDurationInSeconds() + " seconds");
                    }
                }
                // The container is named after the karaf instance
                String containerName = serverProps.getProperty("karaf.name");
                // The container node holds its version string; the
                // versions/<version>/containers/<name> node holds the profiles separated by
                // spaces, e.g. "default mq-base" gives two entries, and mq-base is excluded by
                // default.
                String containerVersion = client.getStringData("/fabric/configs/containers/" + containerName);
                String[] profiles = client.getStringData(
                        "/fabric/configs/versions/" + containerVersion + "/containers/" + containerName).split(" ");

                for (String profile : profiles) {
                    if (profileImportAllowed(profile)) {
                        processProfile(containerName, containerVersion, profile, serverResource, client);
                    }

                }
            } catch (InterruptedException e) {
                // Restore the interrupted status.
                Thread.currentThread().interrupt();
            } catch (KeeperException e) {
                throw new PluginException("Error getting Server info from Fabric Registry: " + e.getMessage(), e);
            } finally {
                // Runs on success and on every exception, including a PluginException from profile
                // processing, so the ZooKeeper client is always destroyed.
                client.destroy();
            }
        }
    }

    /**
     * For the Server and profileName specified add the server to the Profile
     * Groups. Create the groups if needed.
     * 
     * @param containerName
     * @param containerVersion
     * @param profileName
     * @param serverResource
     * @param client
     * @throws PluginException
     */

    private void processProfile(String containerName, String containerVersion, String profileName,
            Resource serverResource, ZKClient client) throws PluginException {
        log.info("Processing Server profile " + profileName + ":" + containerVersion);
        GroupApi groupApi = hqapi.getGroupApi();
        ResourceApi resourceApi = hqapi.getResourceApi();
        try {
            // The parent of the server resource is its platform.
            ResourceResponse platformResponse = resourceApi.getParent(serverResource);
            // The platform is fetched because its group is built alongside the server's in
            // createUpdateGroups.
            assertSuccess(platformResponse, "Error getting Parent Resource for " + serverResource.getName());
            Resource platformResource = platformResponse.getResource();

            createUpdateGroups(serverResource, platformResource, groupApi, profileName, containerVersion, resourceApi,
                    client);

        } catch (IOException e) {
            throw new PluginException("Error processing Server Profile " + profileName + ":" + containerVersion + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Called once per allowed profile and again for each allowed parent profile, always with the
     * same server and platform, so every ancestor profile gets groups holding the same resources.
     */
    private void createUpdateGroups(Resource serverResource, Resource platformResource, GroupApi groupApi,
            String profileName, String containerVersion, ResourceApi resourceApi, ZKClient client)
            throws PluginException, IOException {

        // Example: profile "mq" at version "1.0" gives "Fuse Profile mq:1.0", and the platform
        // group becomes "Fuse Profile mq:1.0 Platform " plus the platform prototype name.
        String profileGroupPrefix = "Fuse Profile " + profileName + ":" + containerVersion;

        // Group compatible Platforms by their prototype
        ResourcePrototype platformProto = platformResource.getResourcePrototype();
        Group platformGroup = getOrCreateGroup(profileGroupPrefix + " Platform " + platformProto.getName(),
                "Fuse Platform Group", groupApi, platformProto);
        // Compatible platform and server groups are saved at once via updateCompatibleGroup,
        // unlike service groups, which are batched below.
        updateCompatibleGroup(platformGroup, platformResource, groupApi);

        // Process the Server.
        ResourcePrototype serverPrototype = serverResource.getResourcePrototype();
        Group serverGroup = getOrCreateGroup(profileGroupPrefix + " Server " + serverPrototype.getName(),
                "Fuse Server Group", groupApi, serverPrototype);
        updateCompatibleGroup(serverGroup, serverResource, groupApi);

        // Create the Service Groups as needed.
        Map<String, Group> serviceGroups = new HashMap<>();
        // Use an empty Set to accumulate the updates then batch it.
        Set<Group> updateSet = new HashSet<>();
        // Determine if there is a special broker cluster
        String brokerClusterName = null;
        // Stop looking once the profile is known to have no broker properties
        boolean findBrokerCluster = true;
        // Like serviceGroups, keyed by full group name so each group is fetched or created once
        // per call and all matching services collect on the same Group object before the batch
        // sync.
        Map<String, Group> clusterGroups = new HashMap<>();
        // Walks the server's child resources as returned by the earlier getResource call.
        for (Resource serviceResource : serverResource.getResource()) {
            ResourcePrototype servicePrototype = serviceResource.getResourcePrototype();
            String serviceProtoName = servicePrototype.getName();
            // Model a Standard Service Group
            String serviceGroupName = profileGroupPrefix + " Service " + serviceProtoName;
            Group serviceGroup = serviceGroups.get(serviceGroupName);
            if (serviceGroup == null) {
                serviceGroup = getOrCreateGroup(serviceGroupName, "Fuse Service Group", groupApi, servicePrototype);
                serviceGroups.put(serviceGroupName, serviceGroup);
            }

            // The id check keeps repeated runs from adding the same service twice and from marking
            // an unchanged group for update.
            if (!containsResource(serviceGroup, serviceResource.getId())) {
                serviceGroup.getResource().add(serviceResource);
                updateSet.add(serviceGroup);
                log.info("Adding Service " + serviceResource.getName() + " to " + serviceGroup.getName());
            }

            // Make a cluster Group if there is a cluster.
            if (findBrokerCluster
                    && (serviceProtoName.endsWith("Connector") || serviceProtoName.endsWith("Broker")
                            || serviceProtoName.endsWith("Queue") || serviceProtoName.endsWith("Topic"))) {
                // The lookup runs on the first matching service; if the properties exist but lack
                // a "group" key, the name stays null and the lookup repeats for each later
                // matching service.
                if (null == brokerClusterName) {
                    try {
                        // Example: version 1.0, profile mq gives
                        // ".../versions/1.0/profiles/mq/org.fusesource.mq.fabric.server-mq.properties";
                        // if absent, the fallback ends in "server-broker.properties".
                        String brokerPropertiesPath = "/fabric/configs/versions/" + containerVersion + "/profiles/"
                                + profileName + "/org.fusesource.mq.fabric.server-" + profileName + ".properties";
                        boolean brokerFound = false;
                        // A null result from exists means no node exists at that path.
                        if (null == client.exists(brokerPropertiesPath)) {
                            // try another name
                            brokerPropertiesPath = "/fabric/configs/versions/" + containerVersion + "/profiles/"
                                    + profileName + "/org.fusesource.mq.fabric.server-broker.properties";
                            brokerFound = null != client.exists(brokerPropertiesPath);
                        } else {
                            log.info("Broker properties found in profile " + profileName);
                            brokerFound = true;
                        }

                        if (brokerFound) {
                            Properties brokerProperties = new Properties();
                            String propertiesData = client.getStringData(brokerPropertiesPath);
                            // The node text is parsed as a Java properties file; its "group" key
                            // names the broker cluster.
                            brokerProperties.load(new StringReader(propertiesData));
                            brokerClusterName = brokerProperties.getProperty("group");
                            log.info("Found Broker Cluster " + brokerClusterName);
                        } else {
                            log.info("Broker properties NOT found in profile " + profileName);
                            // Clearing the flag stops any further registry lookups for the
                            // remaining services of this profile.
                            findBrokerCluster = false;
                        }
                    } catch (InterruptedException e) {
                        // Restore the interrupted status.
                        Thread.currentThread().interrupt();
                    } catch (KeeperException e) {
                        String msg = "Error looking up MQ broker properties: " + e.getMessage();
                        log.error(msg, e);
                        throw new PluginException(msg, e);
                    }
                }

                /**
                 * Make a group if we know cluster name
                 */
                if (brokerClusterName != null) {
                    // The cluster name carries no profile or version, so services from different
                    // profiles that report the same broker group share these groups, e.g. "Fuse MQ
                    // Cluster east Service " plus the prototype name.
                    String clusterGroupName = "Fuse MQ Cluster " + brokerClusterName + " Service "
                            + serviceProtoName;
                    Group brokerClusterGroup = clusterGroups.get(clusterGroupName);
                    if (brokerClusterGroup == null) {
                        brokerClusterGroup = getOrCreateGroup(clusterGroupName, "Fuse MQ Cluster Service Group",
                                groupApi, servicePrototype);
                        clusterGroups.put(clusterGroupName, brokerClusterGroup);
                    }
                    if (!containsResource(brokerClusterGroup, serviceResource.getId())) {
                        brokerClusterGroup.getResource().add(serviceResource);
                        updateSet.add(brokerClusterGroup);
                        log.info("Adding MQ Service " + serviceResource.getName() + " to " + clusterGroupName);
                    }

                }
            }
        }

        // Run the batch update if needed.
        if (!updateSet.isEmpty()) {
            List<Group> syncGroups = new ArrayList<>();
            syncGroups.addAll(updateSet);
            // One syncGroups call saves every service and cluster group that gained members in the
            // loop.
            GroupsResponse groupResponse = groupApi.syncGroups(syncGroups);
            assertSuccess(groupResponse, "Error updating Service Groups for " + serverResource.getName());
            log.info("Updated " + syncGroups.size() + " Service Groups");
        }

        // Now add all groups as members of the profile group.
        Group profileGroup = getOrCreateGroup(profileGroupPrefix, "Fuse Profile Group", groupApi, null);
        // |= always evaluates the right side, so every member is added even after an earlier call
        // returned true.
        boolean needUpdate = addToMixedGroup(profileGroup, platformGroup);
        needUpdate |= addToMixedGroup(profileGroup, serverGroup);
        for (Group serviceGroup : serviceGroups.values()) {
            needUpdate |= addToMixedGroup(profileGroup, serviceGroup);
        }
        if (needUpdate) {
            updateGroup(profileGroup, groupApi, "Error adding Groups to Mixed Group " + profileGroup.getName());
        }

        /*
         * Now add all the Cluster type groups to the cluster Group if a cluster
         * name was found.
         */
        if (brokerClusterName != null) {
            // This group gets the platform, server and cluster service groups, not the per-profile
            // service groups.
            Group clusterGroup = getOrCreateGroup("Fuse MQ Cluster " + brokerClusterName, "Fuse MQ Cluster Group",
                    groupApi, null);
            // Plain assignment resets needUpdate so the profile group's result does not force a
            // save here.
            needUpdate = addToMixedGroup(clusterGroup, platformGroup);
            needUpdate |= addToMixedGroup(clusterGroup, serverGroup);
            for (Group serviceGroup : clusterGroups.values()) {
                needUpdate |= addToMixedGroup(clusterGroup, serviceGroup);
            }
            if (needUpdate) {
                updateGroup(clusterGroup, groupApi, "Error adding Groups to Mixed Group " + clusterGroup.getName());
            }

        }

        // Process parent profiles recursively.
        if (allowParentGroups) {
            try {
                // The profile node's data is its parents separated by spaces, using the same
                // version as the child.
                String parentList = client.getStringData("/fabric/configs/versions/" + containerVersion + "/profiles/"
                        + profileName);
                if (parentList != null) {
                    String[] parents = parentList.split(" ");
                    for (String parent : parents) {
                        // Parents pass through the same include and exclude patterns as top-level
                        // profiles.
                        if (profileImportAllowed(parent)) {

                            // Start by adding parent to hierarchy and
                            // processing.
                            createUpdateGroups(serverResource, platformResource, groupApi, parent, containerVersion,
                                    resourceApi, client);

                            // Finally add this profile to its parents as a
                            // child
                            Group parentChildrenGroup = getOrCreateGroup("Fuse Profile " + parent + ":" + containerVersion
                                    + " Children", "Fuse Children Profile Group", groupApi, null);
                            // The parent is processed first, then this profile's mixed group joins
                            // "Fuse Profile <parent>:<version> Children", saved only if it was
                            // newly added.
                            if (addToMixedGroup(parentChildrenGroup, profileGroup)) {
                                updateGroup(parentChildrenGroup, groupApi, "Error adding Group " + profileGroup.getName()
                                        + " to Mixed Group " + parentChildrenGroup.getName());
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Restore the interrupted status.
                Thread.currentThread().interrupt();
            } catch (KeeperException e) {
                String msg = "Error getting Parent profiles for " + profileName + ": " + e.getMessage();
                log.error(msg, e);
                throw new PluginException(msg, e);
            }
        }
    }

    /**
     * Sends the whole group, including members added locally by the caller, and fails through
     * assertSuccess.
     */
    private void updateGroup(Group group, GroupApi groupApi, String msg) throws IOException, PluginException {
        // Now save the update
        GroupResponse groupResponse = groupApi.updateGroup(group);
        assertSuccess(groupResponse, msg);
        log.info("Updated Group " + group.getName());
    }

    // Support use of Property in Properties file to wildcard and filter
    // profiles.
    private boolean profileImportAllowed(String profile) {
        // matches() needs the whole name to match: "fabric-ensemble-0000" is excluded by
        // "fabric-ensemble.*", while "mq-base-extra" is not excluded by "mq-base".
        return profilesIncludePattern.matcher(profile).matches() && !profilesExcludePattern.matcher(profile).matches();
    }

    /**
     * Changes only the local group and returns true when a member was added; callers save through
     * updateGroup. The member is a stub Resource carrying just the member group's resource id and
     * name.
     */
    private boolean addToMixedGroup(Group mixedGroup, Group memberGroup) throws IOException, PluginException {
        boolean updated = false;
        if (!containsResource(mixedGroup, memberGroup.getResourceId())) {
            Resource memberResource = new Resource();
            memberResource.setId(memberGroup.getResourceId());
            memberResource.setName(memberGroup.getName());
            mixedGroup.getResource().add(memberResource);
            updated = true;
        }
        return updated;

    }

    /**
     * Linear scan by id; the int is boxed, so Integer.equals compares values.
     */
    private boolean containsResource(Group group, int resourceId) {
        for (Resource res : group.getResource()) {
            if (res.getId().equals(resourceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the batched service groups, a newly added resource is saved straight away.
     */
    private void updateCompatibleGroup(Group group, Resource resource, GroupApi groupApi) throws IOException,
            PluginException {
        if (!containsResource(group, resource.getId())) {
            group.getResource().add(resource);
            updateGroup(group, groupApi, "Error adding Resource " + resource.getName() + " to Group " + group.getName());
        }

    }

    /**
     * Utility to get or create a group given the name, type and description.
     * 
     * @param groupName
     * @param description
     * @param groupApi
     * @param resourcePrototype
     * @return the existing or newly created group
     * @throws PluginException
     */

    private Group getOrCreateGroup(String groupName, String description, GroupApi groupApi,
            ResourcePrototype resourcePrototype) throws PluginException {
        try {
            GroupResponse groupResponse = groupApi.getGroup(groupName);
            // Any non-success status, not only a missing group, leads to a create attempt; a
            // failing create then surfaces through assertSuccess.
            if (groupResponse.getStatus().equals(ResponseStatus.SUCCESS)) {
                return groupResponse.getGroup();
            }
            // If not found, create
            Group requestGroup = new Group();
            requestGroup.setName(groupName);
            requestGroup.setDescription(description);

            // Without a prototype the group is created with none, which the profile, cluster and
            // children groups rely on.
            if (resourcePrototype != null) {
                requestGroup.setResourcePrototype(resourcePrototype);
            }
            groupResponse = groupApi.createGroup(requestGroup);
            assertSuccess(groupResponse, "Error creating HQ Group " + groupName);
            log.info("Created Group " + groupName);
            return groupResponse.getGroup();
        } catch (IOException e) {
            throw new PluginException("Error getting/creating HQ Group " + groupName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Check the response for success. Throw an exception if not.
     */

    private void assertSuccess(Response response, String msg) throws PluginException {
        // On failure the error code and reason text from the response are added to the caller's
        // message.
        if (!response.getStatus().equals(ResponseStatus.SUCCESS)) {
            ServiceError error = response.getError();
            String errorMsg = msg + ": [" + error.getErrorCode() + "] " + error.getReasonText();
            log.error(errorMsg);
            throw new PluginException(errorMsg);
        }
    }

    /**
     * Reads to end of stream, appending the platform line separator after each line so the
     * MULTILINE patterns see one line per status entry; closing the reader also closes the stream.
     */
    private String readStream(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder buffer = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
            buffer.append(LINE_SEPARATOR);
        }
        reader.close();
        return buffer.toString();
    }

    /**
     * Properties wrapper whose getProperty adds the "fuse.hq." prefix and checks the plugin
     * manager, then the environment, then its own table.
     */
    private class AgentProperties extends Properties {

        private PluginManager manager;

        public AgentProperties(PluginManager pluginMgr) {
            this.manager = pluginMgr;
        }

        @Override
        public String getProperty(String key) {
            // Example: "registry.timeout" checks plugin property "fuse.hq.registry.timeout", then
            // environment variable FUSE_HQ_REGISTRY_TIMEOUT, then the own table under the prefixed
            // key. Properties.getProperty(key, default) routes through here, returning the default
            // only when all three are null.
            key = "fuse.hq." + key;
            String value = manager.getProperty(key);
            if (value == null) {
                value = System.getenv(key.toUpperCase().replace('.', '_'));
                if (value == null) {
                    value = super.getProperty(key);
                }
            }
            return value;
        }

    }

    /**
     * Only a Disconnected state is logged; other events are ignored and no reconnect is tried.
     */
    @Override
    public void process(WatchedEvent we) {
        if (we.getState().equals(Watcher.Event.KeeperState.Disconnected)) {
            log.warn("Disconnected from Fabric Registry");
        }
    }

}
