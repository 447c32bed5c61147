package org.hyperic.hq.hqapi1;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import org.hyperic.hq.hqapi1.types.Group;
import org.hyperic.hq.hqapi1.types.GroupResponse;
import org.hyperic.hq.hqapi1.types.GroupsResponse;
import org.hyperic.hq.hqapi1.types.Resource;
import org.hyperic.hq.hqapi1.types.ResourceResponse;

/**
 * Stand-in for the HQ server's web service: the calls that the replacement HQ API client makes to
 * the HQ server stand-in over Java RMI. Each call carries the user and password to check.
 */
public interface HQRemote extends Remote {

    /** The name under which the HQ server stand-in is bound in its RMI registry. */
    String NAME = "hqapi";

    ResourceResponse getResource(String user, String password, String id) throws RemoteException;

    ResourceResponse getParent(String user, String password, Resource resource) throws RemoteException;

    GroupResponse getGroup(String user, String password, String name) throws RemoteException;

    GroupResponse createGroup(String user, String password, Group group) throws RemoteException;

    GroupResponse updateGroup(String user, String password, Group group) throws RemoteException;

    GroupsResponse syncGroups(String user, String password, List<Group> groups) throws RemoteException;
}
