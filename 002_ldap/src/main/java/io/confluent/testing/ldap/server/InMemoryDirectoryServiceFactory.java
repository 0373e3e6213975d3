/*
 * init(name) builds and starts the service, and only then does getDirectoryService return it;
 * before init, it returns null. Partitions are set in a fixed order: the schema manager is loaded
 * first, because both the schema store and the system partition are built from it. startup runs
 * only after those are in place.
 */
package io.confluent.testing.ldap.server;

import java.nio.file.Files;

import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.schema.SchemaManager;
import org.apache.directory.api.ldap.schema.loader.JarLdifSchemaLoader;
import org.apache.directory.api.ldap.schema.manager.impl.DefaultSchemaManager;
import org.apache.directory.server.constants.ServerDNConstants;
import org.apache.directory.server.core.DefaultDirectoryService;
import org.apache.directory.server.core.api.DirectoryService;
import org.apache.directory.server.core.api.InstanceLayout;
import org.apache.directory.server.core.api.schema.SchemaPartition;
import org.apache.directory.server.core.partition.impl.avl.AvlPartition;

/**
 * Builds a directory service that keeps every partition in memory: the schema from the jar, the
 * ou=system partition, and whatever partitions the caller adds. Only the instance layout (which
 * startup locks) lives on disk, in a fresh temp directory.
 */
public class InMemoryDirectoryServiceFactory {

    private DirectoryService directoryService;

    public void init(String name) throws Exception {
        DefaultDirectoryService service = new DefaultDirectoryService();
        // With the hook off, JVM exit does not shut the service down, so whoever holds it must
        // call shutdown.
        service.setShutdownHookEnabled(false);
        service.setInstanceId(name);
        // Each call gets a new temp directory with prefix ldap-<name>, so two instances never
        // share a layout.
        service.setInstanceLayout(new InstanceLayout(Files.createTempDirectory("ldap-" + name).toFile()));

        SchemaManager schemaManager = new DefaultSchemaManager(new JarLdifSchemaLoader());
        // The schemas must be loaded before they are handed to the service and the partitions.
        schemaManager.loadAllEnabled();
        service.setSchemaManager(schemaManager);

        // The schema partition wraps an in-memory AVL store rooted at ou=schema.
        AvlPartition schemaStore = new AvlPartition(schemaManager, service.getDnFactory());
        schemaStore.setId("schema");
        schemaStore.setSuffixDn(new Dn(schemaManager, "ou=schema"));
        SchemaPartition schemaPartition = new SchemaPartition(schemaManager);
        schemaPartition.setWrappedPartition(schemaStore);
        service.setSchemaPartition(schemaPartition);

        AvlPartition systemPartition = new AvlPartition(schemaManager, service.getDnFactory());
        systemPartition.setId("system");
        systemPartition.setSuffixDn(new Dn(schemaManager, ServerDNConstants.SYSTEM_DN));
        service.setSystemPartition(systemPartition);

        // The field is assigned only after startup succeeds. If startup throws, a first init
        // leaves the getter returning null.
        service.startup();
        directoryService = service;
    }

    public DirectoryService getDirectoryService() {
        return directoryService;
    }
}
