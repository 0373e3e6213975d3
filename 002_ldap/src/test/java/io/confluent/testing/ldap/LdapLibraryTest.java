/*
 * Runs the embedded LDAP server and its CRUD client in one JVM under JUnit. The first test expects
 * only the first of two default servers to hold DEFAULT_PORT, and a third default server to get
 * that port back once both have stopped. The other two tests start a default-config server on a
 * free port from LdapCliTest.freePort. They drive ExampleComLdapCrudWithMemberOf against it,
 * expecting membership to show on the user entry and batch calls to match names trimmed and
 * case-insensitively, each once.
 */
package io.confluent.testing.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.testing.ldap.client.ExampleComLdapCrudWithMemberOf;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

/** Library use: default servers, the default-port mutex and the memberOf mirror. */
public class LdapLibraryTest {

    @Test
    public void secondDefaultServerGetsAnotherPortUntilTheFirstStops() {
        LdapServer first = LdapServer.defaultSetup().start();
        LdapServer second = LdapServer.defaultServerNoUsers().start();
        try {
            assertEquals(LdapServer.DEFAULT_PORT, first.actualPort());
            assertNotEquals(LdapServer.DEFAULT_PORT, second.actualPort());
            // defaultServerNoUsers seeds no users, so the second server returns an empty user
            // list.
            assertEquals(Collections.emptyList(), new ExampleComLdapCrudWithMemberOf(second.actualPort()).listAllUsers());
        } finally {
            // Both servers stop here, before the third start, whose assertion needs the first to
            // have released DEFAULT_PORT.
            second.stop();
            first.stop();
        }
        LdapServer.LdapServerConfig missingLdif = new LdapServer.LdapServerConfig();
        missingLdif.ldifFilesystemFile = "no-such.ldif";
        // A config naming an LDIF file that does not exist must fail in the constructor. The third
        // server's assertion then shows that the failed construction left the default port free.
        assertThrows(RuntimeException.class, () -> new LdapServer(missingLdif));
        LdapServer third = LdapServer.defaultServerNoUsers().start();
        try {
            assertEquals(LdapServer.DEFAULT_PORT, third.actualPort());
        } finally {
            third.stop();
        }
    }

    @Test
    public void membershipIsMirroredOnTheUserEntry() throws Exception {
        LdapServer.LdapServerConfig config = new LdapServer.LdapServerConfig();
        config.port = Integer.parseInt(LdapCliTest.freePort());
        LdapServer server = new LdapServer(config).start();
        try {
            ExampleComLdapCrudWithMemberOf crud = new ExampleComLdapCrudWithMemberOf(server.actualPort());
            crud.createUser("dan");
            crud.addUserToGroup("dan", "devs");
            crud.addUserToGroup("dan", " qa ");
            assertEquals(Arrays.asList("devs", "qa"), crud.groupListFromUserEntry("dan"));
            assertTrue(crud.userInGroup("dan", "qa"));

            // Deleting a group must also drop it from each member's entry, leaving only devs.
            crud.deleteGroup("qa");
            assertEquals(Collections.singletonList("devs"), crud.groupListFromUserEntry("dan"));
            crud.removeUserFromGroup("dan", "devs");
            assertEquals(Collections.emptyList(), crud.groupListFromUserEntry("dan"));
            // devs still lists the two users the default config seeds into it.
            assertEquals(Arrays.asList("alice", "bob"), crud.usersInGroup("devs"));
            crud.deleteUser("bob");
            assertEquals(Collections.singletonList("alice"), crud.usersInGroup("devs"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void batchesTakeEachNameOnce() throws Exception {
        LdapServer.LdapServerConfig config = new LdapServer.LdapServerConfig();
        config.port = Integer.parseInt(LdapCliTest.freePort());
        LdapServer server = new LdapServer(config).start();
        try {
            ExampleComLdapCrudWithMemberOf crud = new ExampleComLdapCrudWithMemberOf(server.actualPort());
            // 'fay' and 'fay ' collapse to one new user, and 'Alice' matches the existing
            // lowercase user. So only fay joins the three seeded users.
            crud.createUsers(Arrays.asList("fay", "fay ", "Alice"));
            // The list is sorted before comparing, because the order listAllUsers returns is not
            // relied on.
            assertEquals(Arrays.asList("alice", "bob", "eve", "fay"), crud.listAllUsers().stream().sorted().collect(Collectors.toList()));
            crud.groupUsers("devs", Arrays.asList("fay", "fay", "ALICE"));
            assertEquals(Arrays.asList("alice", "bob", "fay"), crud.usersInGroup("devs"));
            crud.groupUsers("qa", Arrays.asList("eve", "Eve"));
            assertEquals(Collections.singletonList("eve"), crud.usersInGroup("qa"));
        } finally {
            server.stop();
        }
    }
}
