package org.hyperic.hq.hqapi1;

import java.io.IOException;

import org.hyperic.hq.hqapi1.types.Resource;
import org.hyperic.hq.hqapi1.types.ResourceResponse;

/**
 * Stand-in for the HQ API's ResourceApi: looks up resources of the HQ inventory.
 */
public class ResourceApi {

    private final HQConnection connection;

    ResourceApi(HQConnection connection) {
        this.connection = connection;
    }

    /**
     * The HQ server stand-in always answers with the resource's properties and children, so
     * verbose and children are not sent.
     */
    public ResourceResponse getResource(String id, boolean verbose, boolean children) throws IOException {
        return connection.server().getResource(connection.getUser(), connection.getPassword(), id);
    }

    public ResourceResponse getParent(Resource resource) throws IOException {
        return connection.server().getParent(connection.getUser(), connection.getPassword(), resource);
    }
}
