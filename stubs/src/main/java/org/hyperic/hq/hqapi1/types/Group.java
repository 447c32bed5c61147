package org.hyperic.hq.hqapi1.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HQ API's Group: a compatible group (with a prototype) or a mixed group
 * (without one), and its member resources. The group is itself a resource, under resourceId.
 */
public class Group implements Serializable {

    private Integer id;
    private Integer resourceId;
    private String name;
    private String description;
    private ResourcePrototype resourcePrototype;
    private List<Resource> resource;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public void setResourceId(Integer resourceId) {
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unlike the HQ API's Group, this stub has no getter for the description or the prototype, so
     * neither is ever read back.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setResourcePrototype(ResourcePrototype resourcePrototype) {
        this.resourcePrototype = resourcePrototype;
    }

    public List<Resource> getResource() {
        if (resource == null) {
            resource = new ArrayList<>();
        }
        return resource;
    }
}
