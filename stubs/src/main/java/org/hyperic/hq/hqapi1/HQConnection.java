package org.hyperic.hq.hqapi1;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

/**
 * Stand-in for the HQ API's HQConnection: where the HQ server is and whom to log in as, read
 * from the "host", "port", "user" and "password" properties.
 */
public class HQConnection {

    private final String host;
    private final int    port;
    private final String user;
    private final String password;

    public HQConnection(Properties properties) {
        this.host = properties.getProperty("host");
        this.port = Integer.parseInt(properties.getProperty("port"));
        this.user = properties.getProperty("user");
        this.password = properties.getProperty("password");
    }

    /**
     * @return the HQ server, looked up again for each call
     * @throws IOException when the HQ server can't be reached
     */
    HQRemote server() throws IOException {
        try {
            // Finds the server by an RMI registry lookup on every call, unlike the HQ API, which
            // sends HTTP requests.
            return (HQRemote) LocateRegistry.getRegistry(host, port).lookup(HQRemote.NAME);
        } catch (NotBoundException e) {
            throw new IOException("No HQ server at " + host + ":" + port, e);
        }
    }

    String getUser() {
        return user;
    }

    String getPassword() {
        return password;
    }
}
