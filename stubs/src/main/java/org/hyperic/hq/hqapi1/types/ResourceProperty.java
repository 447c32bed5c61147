package org.hyperic.hq.hqapi1.types;

import java.io.Serializable;

/**
 * Stand-in for the HQ API's ResourceProperty: one property of a resource's configuration.
 */
public class ResourceProperty implements Serializable {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
