package org.hyperic.hq.hqapi1.types;

import java.io.Serializable;

/**
 * Stand-in for the HQ API's ResourcePrototype: the type of a resource, such as a platform,
 * server or service type.
 */
public class ResourcePrototype implements Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
