/*
 * Runs an in-memory LDAP directory for tests, seeds it from an LDIF file and serves it over TCP.
 * The constructor gets its port from a shared DefaultPortMutex, builds the directory service,
 * imports the LDIF entries and configures the transport. start() launches the server and waits for
 * the directory to report started. stop() shuts both down and hands the port back to the mutex. If
 * construction fails, the port is released before the error is rethrown.
 */
package io.confluent.testing.ldap.server;

import io.confluent.testing.ldap.DefaultPortMutex;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.ldif.LdifEntry;
import org.apache.directory.api.ldap.model.ldif.LdifReader;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.util.IOUtils;
import org.apache.directory.server.core.api.DirectoryService;
import org.apache.directory.server.core.partition.impl.avl.AvlPartition;
import org.apache.directory.server.protocol.shared.transport.TcpTransport;
import org.awaitility.Awaitility;

public class LdapServer {

    public static final String DEFAULT_LDIF_FILE = "/wedge.ldif";
    public static final String DEFAULT_LDIF_FILE_NO_USERS = "/wedgeNoUsers.ldif";
    public static final String DEFAULT_IP_ADDDRES = "127.0.0.1";
    public static final int DEFAULT_PORT = 8389;

    private static final DefaultPortMutex DEFAULT_PORT_MUTEX = new DefaultPortMutex(DEFAULT_PORT);

    /**
     * Only one LDIF source is used: the classpath file wins if both are set, and with neither set
     * DEFAULT_LDIF_FILE is loaded from the classpath.
     */
    public static class LdapServerConfig {
        public boolean allowAnonymous = false;
        public String bindAddress = DEFAULT_IP_ADDDRES;
        public int port = DEFAULT_PORT;
        public String ldifClasspathFile;
        public String ldifFilesystemFile;
    }

    public static LdapServer defaultSetup() {
        return new LdapServer(new LdapServerConfig());
    }

    public static LdapServer defaultServerNoUsers() {
        LdapServerConfig ldapServerConfig = new LdapServerConfig();
        ldapServerConfig.ldifClasspathFile = DEFAULT_LDIF_FILE_NO_USERS;
        return new LdapServer(ldapServerConfig);
    }

    private static final AtomicBoolean defaultPortFree = new AtomicBoolean(true);
    private final DirectoryService directoryService;
    private final org.apache.directory.server.ldap.LdapServer ldapServer;

    public LdapServer(LdapServerConfig config) {
        // Obtained before the try block so the catch can give this exact port back if setup fails.
        int portToUse = DEFAULT_PORT_MUTEX.assignPort(config.port);

        try {
            InMemoryDirectoryServiceFactory dsFactory = new InMemoryDirectoryServiceFactory();
            // A random ten-letter suffix is passed to the factory's init, so separate instances do
            // not share the same value.
            String tempDirSuffix = RandomStringUtils.randomAlphabetic(10);
            dsFactory.init(tempDirSuffix);

            directoryService = dsFactory.getDirectoryService();
            directoryService.setAllowAnonymousAccess(config.allowAnonymous);

            if (config.ldifClasspathFile == null && config.ldifFilesystemFile == null)
                importLdifFromClasspath(DEFAULT_LDIF_FILE);
            else if (config.ldifClasspathFile != null)
                importLdifFromClasspath(config.ldifClasspathFile);
            else {
                importLdifFromFilesystem(config.ldifFilesystemFile);
            }

            ldapServer = new org.apache.directory.server.ldap.LdapServer();
            // Binds to the port returned by the mutex, which may differ from config.port.
            ldapServer.setTransports(new TcpTransport(config.bindAddress, portToUse));
            ldapServer.setDirectoryService(directoryService);
        } catch (Exception e) {
            e.printStackTrace();
            // Releases the port before rethrowing, so a failed constructor does not leave it held.
            DEFAULT_PORT_MUTEX.releasePort(portToUse);
            throw new RuntimeException(e);
        }
    }

    public LdapServer start() {
        try {
            ldapServer.start();
            // Waits at most five seconds for the directory to report started. A timeout throws,
            // and the exception is wrapped in a RuntimeException below.
            Awaitility.await().atMost(5, TimeUnit.SECONDS).until(directoryService::isStarted);

            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        // Read before stopping, while the transport's acceptor still has its bound address.
        int actualPort = actualPort();

        ldapServer.stop();

        try {
            // Shutdown errors are printed but not rethrown, so the port is still released
            // afterwards.
            directoryService.shutdown();
        } catch (Exception e) {
            System.out.println("Error shutting down TestingLDAP server.\n");
            e.printStackTrace(System.out);
        }
        DEFAULT_PORT_MUTEX.releasePort(actualPort);
    }

    public int actualPort() {
        // Uses only the first transport and reads the port from the acceptor's local address, so
        // it reports the port actually bound.
        return ((InetSocketAddress) ldapServer.getTransports()[0].getAcceptor().getLocalAddress()).getPort();
    }

    private void importLdifFromClasspath(String classpathFile) throws Exception {
        importLdifFromReader(new LdifReader(LdapServer.class.getResourceAsStream(classpathFile)));
    }

    private void importLdifFromFilesystem(String ldifFile) throws Exception {
        System.out.println("Importing " + ldifFile + "\n");
        importLdifFromReader(new LdifReader(ldifFile));
    }

    /**
     * Entries are added in file order, so each parent must appear before its children. The reader
     * is closed even when an add fails.
     */
    private void importLdifFromReader(LdifReader ldifReader) throws Exception {
        try {
            for (LdifEntry ldifEntry : ldifReader) {
                checkPartition(ldifEntry);

                directoryService.getAdminSession().
                        add(new DefaultEntry(directoryService.getSchemaManager(), ldifEntry.getEntry()));
            }
        } finally {
            IOUtils.closeQuietly(ldifReader);
        }
    }

    /**
     * A partition is created only when the parent lookup throws; a false result creates nothing.
     * For a first entry dc=example,dc=com whose parent lookup fails, the new AVL partition gets
     * that DN as both its id and its suffix, and the entry is then added into it.
     */
    private void checkPartition(LdifEntry ldifEntry) throws Exception {
        Dn dn = ldifEntry.getDn();
        Dn parent = dn.getParent();
        try {
            directoryService.getAdminSession().exists(parent);
        } catch (Exception e) {
            AvlPartition partition = new AvlPartition(directoryService.getSchemaManager());
            partition.setId(dn.getName());
            partition.setSuffixDn(dn);
            directoryService.addPartition(partition);
        }
    }
}
