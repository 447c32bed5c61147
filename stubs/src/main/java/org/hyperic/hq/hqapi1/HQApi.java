package org.hyperic.hq.hqapi1;

/**
 * Stand-in for the HQ API's entry point: hands out the resource and group calls over one
 * connection.
 */
public class HQApi {

    private final HQConnection connection;

    public HQApi(HQConnection connection) {
        this.connection = connection;
    }

    public ResourceApi getResourceApi() {
        return new ResourceApi(connection);
    }

    public GroupApi getGroupApi() {
        return new GroupApi(connection);
    }
}
