/*
 * Starts two default LDAP servers to show that the second moves to a free port, then stops it. It
 * adds a user to a group on the first server and reads the groups back from the user's entry.
 * Finally it lists users through the CLI helper against that port and stops the server.
 */
package examples;

import io.confluent.testing.ldap.cli.util.CliExecutionUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrudWithMemberOf;
import io.confluent.testing.ldap.server.LdapServer;

/** The LDAP server and clients used as a library. */
public class LdapExample {
    public static void main(String[] args) {
        LdapServer server = LdapServer.defaultSetup().start();
        LdapServer other = LdapServer.defaultServerNoUsers().start();
        System.out.println("default server on port " + server.actualPort()
                + ", second default server on free port " + other.actualPort());
        other.stop();

        ExampleComLdapCrudWithMemberOf crud = new ExampleComLdapCrudWithMemberOf(server.actualPort());
        crud.createUser("carol");
        crud.addUserToGroup("carol", "devs");
        System.out.println("carol's groups read from her entry: " + crud.groupListFromUserEntry("carol"));
        System.out.print("users through the CLI:\n" + CliExecutionUtil.runCli("--port",
                String.valueOf(server.actualPort()), "users"));
        server.stop();
    }
}
