package org.hyperic.hq.hqapi1.types;

/**
 * Stand-in for the HQ API's ResourceResponse: the answer to a resource lookup.
 */
public class ResourceResponse extends Response {

    private Resource resource;

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }
}
