package org.hyperic.hq.hqapi1.types;

/**
 * Stand-in for the HQ API's GroupsResponse: the answer to a call on several groups.
 */
public class GroupsResponse extends Response {
}
