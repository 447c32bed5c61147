package org.hyperic.hq.hqapi1.types;

/**
 * Stand-in for the HQ API's GroupResponse: the answer to a call on one group.
 */
public class GroupResponse extends Response {

    private Group group;

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }
}
