/*
 * Runs the simple-ldap CLI through runCli and runCliTuple. Before any test, one server is started
 * on a free port, and its banner is checked for URL and admin login. Tests then send commands with
 * --port and compare exact output lines. The seeded data is users alice, bob and eve, and groups
 * admins and devs, with devs holding alice and bob. Because all tests share that server, each one
 * deletes the users and groups it creates, so listings in the other tests still see only the
 * seeded data.
 */
package io.confluent.testing.ldap;

import static io.confluent.testing.ldap.cli.util.CliExecutionUtil.runCli;
import static io.confluent.testing.ldap.cli.util.CliExecutionUtil.runCliTuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.confluent.testing.ldap.cli.util.CliExecutionUtil.CliOutputs;
import io.confluent.testing.ldap.cli.util.CliExecutionUtil.LdapCliServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** The simple-ldap commands, run as a user runs them, against servers the CLI starts. */
public class LdapCliTest {
    private static String port;

    /**
     * Binding port 0 lets the OS choose a free port. The socket is closed so a server can bind
     * that port next.
     */
    static String freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        // The server stays up after the banner returns, since every other test queries it on this
        // port.
        String banner = runCli("--port", port, "server");
        assertTrue(banner, banner.contains("URL:      ldap://127.0.0.1:" + port + "\n"));
        assertTrue(banner, banner.contains("User DN:  uid=admin,ou=system\nPassword: secret\n"));
    }

    private static String cli(String... args) {
        // This builds args with "--port <port>" prepended. For example, ("users") becomes
        // ("--port", port, "users").
        String[] full = new String[args.length + 2];
        full[0] = "--port";
        full[1] = port;
        System.arraycopy(args, 0, full, 2, args.length);
        return runCli(full);
    }

    @Test
    public void listsUsersAndGroupsSorted() {
        assertEquals("alice\nbob\neve\n", cli("users"));
        assertEquals("admins\ndevs\n", cli("groups"));
    }

    @Test
    public void userLifecycleWithGroupsAndAuthentication() {
        assertEquals("false\n", cli("user", "carol", "exists"));
        // Without --password, the new user's password equals the user name.
        assertEquals("Created user carol with password carol\n", cli("user", "carol", "create"));
        // A duplicate create prints nothing on stdout and the message on stderr.
        CliOutputs again = runCliTuple("--port", port, "user", "carol", "create");
        assertEquals("", again.sysOut);
        assertEquals("User carol already exists\n", again.sysErr);

        assertEquals("Authenticated user carol with password carol\n", cli("user", "carol", "authenticate"));
        // --password overrides the default, and a failed authentication is reported on stdout.
        assertEquals("Failed to authenticate user carol with password wrong\n",
                cli("user", "carol", "authenticate", "--password", "wrong"));

        cli("group", "devs", "add", "carol");
        assertEquals("devs\n", cli("user", "carol", "groups"));
        assertEquals("Deleted user carol\n", cli("user", "carol", "delete"));
        // Deleting carol also removes her from devs, leaving the seeded alice and bob.
        assertEquals("alice\nbob\n", cli("group", "devs", "users"));
        assertEquals("false\n", cli("user", "carol", "exists"));
    }

    @Test
    public void groupLifecycle() {
        assertEquals("Created group ops\n", cli("group", "ops", "create"));
        assertEquals("true\n", cli("group", "ops", "exists"));
        // An empty group prints nothing, not even a newline.
        assertEquals("", cli("group", "ops", "users"));
        assertEquals("Added user eve to group ops\n", cli("group", "ops", "add", "eve"));
        cli("group", "ops", "add", "bob");
        // Members are added as eve then bob but listed sorted: bob, eve.
        assertEquals("bob\neve\n", cli("group", "ops", "users"));
        assertEquals("Removed user eve from group ops\n", cli("group", "ops", "remove", "eve"));
        assertEquals("bob\n", cli("group", "ops", "users"));
        assertEquals("Group ops already exists\n", runCliTuple("--port", port, "group", "ops", "create").sysErr);
        assertEquals("Deleted group ops\n", cli("group", "ops", "delete"));
        // alice leaves the seeded admins group, and admins is still listed afterward, so a group
        // survives losing a member.
        assertEquals("Removed user alice from group admins\n", cli("group", "admins", "remove", "alice"));
        assertEquals("admins\ndevs\n", cli("groups"));
    }

    @Test
    public void serverWithoutUsersOrFromAnLdifFile() throws Exception {
        String noUsersPort = freePort();
        // --no-users leaves no users, yet the two groups are still seeded.
        LdapCliServer noUsers = new LdapCliServer("--port", noUsersPort, "server", "--no-users");
        noUsers.start();
        try {
            assertEquals("", runCli("--port", noUsersPort, "users"));
            assertEquals("admins\ndevs\n", runCli("--port", noUsersPort, "groups"));
        } finally {
            noUsers.stop();
        }

        // The LDIF holds a domain, an ou=users entry, and users zed then yan. The listing is
        // expected sorted: yan, zed.
        StringBuilder entries = new StringBuilder("version: 1\n\ndn: dc=example,dc=com\nobjectClass: domain\ndc: example\n\n"
            + "dn: ou=users,dc=example,dc=com\nobjectClass: organizationalUnit\nou: users\n");
        for (String uid : new String[] {"zed", "yan"}) {
            entries.append("\ndn: uid=").append(uid).append(",ou=users,dc=example,dc=com\nobjectClass: inetOrgPerson\n")
                .append("cn: ").append(uid).append("\nsn: ").append(uid).append("\nuid: ").append(uid).append('\n');
        }
        // Files.writeString needs Java 11 or later.
        Path ldif = Files.writeString(Files.createTempFile("users", ".ldif"), entries);
        String ldifPort = freePort();
        LdapCliServer fromFile = new LdapCliServer("--port", ldifPort, "server", "--ldif", ldif.toString());
        fromFile.start();
        try {
            assertEquals("yan\nzed\n", runCli("--port", ldifPort, "users"));
        } finally {
            fromFile.stop();
        }
    }
}
