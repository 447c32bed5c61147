/*
 * Forwards each group call to the object that connection.server() returns, passing along the
 * connection's user and password.
 */
package org.hyperic.hq.hqapi1;

import java.io.IOException;
import java.util.List;

import org.hyperic.hq.hqapi1.types.Group;
import org.hyperic.hq.hqapi1.types.GroupResponse;
import org.hyperic.hq.hqapi1.types.GroupsResponse;

/**
 * Stand-in for the HQ API's GroupApi: finds, creates and updates HQ groups.
 */
public class GroupApi {

    private final HQConnection connection;

    GroupApi(HQConnection connection) {
        this.connection = connection;
    }

    public GroupResponse getGroup(String name) throws IOException {
        return connection.server().getGroup(connection.getUser(), connection.getPassword(), name);
    }

    public GroupResponse createGroup(Group group) throws IOException {
        return connection.server().createGroup(connection.getUser(), connection.getPassword(), group);
    }

    public GroupResponse updateGroup(Group group) throws IOException {
        return connection.server().updateGroup(connection.getUser(), connection.getPassword(), group);
    }

    public GroupsResponse syncGroups(List<Group> groups) throws IOException {
        return connection.server().syncGroups(connection.getUser(), connection.getPassword(), groups);
    }
}
