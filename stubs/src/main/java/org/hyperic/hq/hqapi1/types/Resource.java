package org.hyperic.hq.hqapi1.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HQ API's Resource: a platform, server or service in the HQ inventory, with its
 * properties and its child resources. A group member is a Resource too.
 */
public class Resource implements Serializable {

    private Integer id;
    private String name;
    private ResourcePrototype resourcePrototype;
    private List<ResourceProperty> resourceProperty;
    private List<Resource> resource;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ResourcePrototype getResourcePrototype() {
        return resourcePrototype;
    }

    public void setResourcePrototype(ResourcePrototype resourcePrototype) {
        this.resourcePrototype = resourcePrototype;
    }

    public List<ResourceProperty> getResourceProperty() {
        if (resourceProperty == null) {
            resourceProperty = new ArrayList<>();
        }
        return resourceProperty;
    }

    public List<Resource> getResource() {
        if (resource == null) {
            resource = new ArrayList<>();
        }
        return resource;
    }
}
