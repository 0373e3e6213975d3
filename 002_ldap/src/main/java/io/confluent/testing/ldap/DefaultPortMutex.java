/*
 * Lends one default port to a single holder at a time: asking for it while it is held yields a
 * free port chosen by the OS, and releasing it frees it for the next caller. Both public methods
 * lock the instance, which guards portIsFree.
 */
package io.confluent.testing.ldap;

import java.io.IOException;
import java.net.ServerSocket;

public class DefaultPortMutex {
    private final int defaultPort;
    private boolean portIsFree = true;

    public DefaultPortMutex(final int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public synchronized int assignPort(final int desiredPort) {
        // If someone wants a port other than the default let them have it.
        if (desiredPort != defaultPort) {
            return desiredPort;
        }

        // Example with a default of 10389: the first assignPort(10389) returns 10389, and a second
        // one returns an ephemeral port until 10389 is released.
        if (portIsFree) {
            portIsFree = false;
            return defaultPort;
        }

        return findUnusedPort();
    }

    public synchronized boolean releasePort(final int releasedPort) {
        if (releasedPort != defaultPort) {
            return false;
        }

        // Returns true only when the default was actually held, so releasing it twice gives false
        // the second time.
        if (!portIsFree) {
            portIsFree = true;
            return true;
        }
        return false;
    }

    /**
     * Find and return unused port.
     * @return the port
     */
    private static int findUnusedPort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
