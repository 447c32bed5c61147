package org.hyperic.hq.server;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hyperic.hq.hqapi1.HQRemote;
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

/**
 * Stand-in for the HQ server: holds an inventory of platforms, servers and services read from a
 * properties file, and the groups in memory, and answers the HQ API client over Java RMI on
 * 127.0.0.1. Inventory keys are {@code <kind>.<id>.<field>}, kind being platform, server or
 * service, field being name, prototype, parent (the id of the parent resource) or
 * {@code property.<key>}.
 */
public class HQServer implements HQRemote {

    private static final RMIServerSocketFactory LOOPBACK  = port -> new ServerSocket(port, 0,
                                                                     InetAddress.getLoopbackAddress());
    /** Holds the registries and servers, which RMI alone would leave to the garbage collector. */
    private static final List<Remote>           LISTENING = new ArrayList<>();

    private final String                        user;
    private final String                        password;
    private final Map<Integer, Resource>        resources = new HashMap<>();
    private final Map<Integer, String>          kinds     = new HashMap<>();
    private final Map<Integer, Integer>         parents   = new HashMap<>();
    private final Map<String, Group>            groups    = new LinkedHashMap<>();
    /** Group ids and group resource ids count on from the highest inventory id. */
    private int                                 lastId;

    public HQServer(Properties inventory, String user, String password) {
        this.user = user;
        this.password = password;
        for (String key : inventory.stringPropertyNames()) {
            String[] parts = key.split("\\.", 3);
            Integer id = Integer.valueOf(parts[1]);
            String value = inventory.getProperty(key);
            Resource resource = resources.computeIfAbsent(id, k -> new Resource());
            resource.setId(id);
            kinds.put(id, parts[0]);
            lastId = Math.max(lastId, id);
            if (parts[2].equals("name")) {
                resource.setName(value);
            } else if (parts[2].equals("prototype")) {
                ResourcePrototype prototype = new ResourcePrototype();
                prototype.setName(value);
                resource.setResourcePrototype(prototype);
            } else if (parts[2].equals("parent")) {
                parents.put(id, Integer.valueOf(value));
            } else if (parts[2].startsWith("property.")) {
                ResourceProperty property = new ResourceProperty();
                property.setKey(parts[2].substring("property.".length()));
                property.setValue(value);
                resource.getResourceProperty().add(property);
            }
        }
        for (Map.Entry<Integer, Integer> child : parents.entrySet()) {
            resources.get(child.getValue()).getResource().add(resources.get(child.getKey()));
        }
    }

    /**
     * Creates the RMI registry on 127.0.0.1 at the port and binds the server in it on the same
     * port.
     */
    public static void listen(HQRemote server, int port) throws RemoteException {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Registry registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
        registry.rebind(NAME, UnicastRemoteObject.exportObject(server, port, null, LOOPBACK));
        LISTENING.add(registry);
        LISTENING.add(server);
    }

    /**
     * Arguments: the port, the inventory file, and optionally the user and password to accept
     * (hqadmin and hqadmin).
     */
    public static void main(String[] args) throws IOException {
        Properties inventory = new Properties();
        try (Reader reader = new FileReader(args[1])) {
            inventory.load(reader);
        }
        int port = Integer.parseInt(args[0]);
        listen(new HQServer(inventory, args.length > 3 ? args[2] : "hqadmin", args.length > 3 ? args[3] : "hqadmin"),
                port);
        System.out.println("HQ server stand-in listening on 127.0.0.1:" + port + " with " + args[1]);
    }

    @Override
    public synchronized ResourceResponse getResource(String user, String password, String id) {
        // Only ids of the form 2:<id> whose inventory kind is server are found; platforms,
        // services and any other id give ObjectNotFound, unlike the HQ server, which looks up
        // resources of every kind.
        Integer serverId = id.startsWith("2:") ? Integer.valueOf(id.substring(2)) : null;
        ResourceResponse response = answer(new ResourceResponse(), user, password, "server".equals(kinds.get(serverId)),
                "Resource " + id + " not found");
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            response.setResource(resources.get(serverId));
        }
        return response;
    }

    @Override
    public synchronized ResourceResponse getParent(String user, String password, Resource resource) {
        Integer parentId = parents.get(resource.getId());
        ResourceResponse response = answer(new ResourceResponse(), user, password, parentId != null,
                "No parent of resource " + resource.getId());
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            response.setResource(resources.get(parentId));
        }
        return response;
    }

    @Override
    public synchronized GroupResponse getGroup(String user, String password, String name) {
        GroupResponse response = answer(new GroupResponse(), user, password, groups.containsKey(name),
                "Group " + name + " not found");
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            response.setGroup(groups.get(name));
        }
        return response;
    }

    @Override
    public synchronized GroupResponse createGroup(String user, String password, Group group) {
        GroupResponse response = answer(new GroupResponse(), user, password, true, null);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            response.setGroup(create(group));
        }
        return response;
    }

    @Override
    public synchronized GroupResponse updateGroup(String user, String password, Group group) {
        Group stored = groups.get(group.getName());
        GroupResponse response = answer(new GroupResponse(), user, password,
                stored != null && stored.getId().equals(group.getId()), "Group " + group.getName() + " not found");
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            response.setGroup(update(stored, group));
        }
        return response;
    }

    @Override
    public synchronized GroupsResponse syncGroups(String user, String password, List<Group> syncGroups) {
        GroupsResponse response = answer(new GroupsResponse(), user, password, true, null);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            for (Group group : syncGroups) {
                Group stored = groups.get(group.getName());
                if (stored == null) {
                    create(group);
                } else {
                    update(stored, group);
                }
            }
        }
        return response;
    }

    private Group create(Group group) {
        group.setId(++lastId);
        group.setResourceId(++lastId);
        groups.put(group.getName(), group);
        print("Created", group);
        return group;
    }

    private Group update(Group stored, Group group) {
        stored.getResource().clear();
        stored.getResource().addAll(group.getResource());
        print("Updated", stored);
        return stored;
    }

    private void print(String action, Group group) {
        List<String> members = new ArrayList<>();
        for (Resource member : group.getResource()) {
            members.add(member.getName());
        }
        System.out.println(action + " group [" + group.getName() + "] members " + members);
    }

    /**
     * Sets the response's status: FAILURE with a LoginFailure error for a wrong user or password,
     * FAILURE with an ObjectNotFound error when the object asked for was not found.
     */
    private <R extends Response> R answer(R response, String user, String password, boolean found, String notFound) {
        if (!this.user.equals(user) || !this.password.equals(password)) {
            return fail(response, "LoginFailure", "Invalid user name or password for " + user);
        }
        if (!found) {
            return fail(response, "ObjectNotFound", notFound);
        }
        response.setStatus(ResponseStatus.SUCCESS);
        return response;
    }

    private static <R extends Response> R fail(R response, String code, String reason) {
        ServiceError error = new ServiceError();
        error.setErrorCode(code);
        error.setReasonText(reason);
        response.setStatus(ResponseStatus.FAILURE);
        response.setError(error);
        return response;
    }
}
