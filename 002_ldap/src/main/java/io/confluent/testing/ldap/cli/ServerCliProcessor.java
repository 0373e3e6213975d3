/*
 * Adds the "server" subcommand. When run, it builds a server config from the parsed port and the
 * optional data-source flags, starts an LdapServer and prints how to connect to it. The started
 * server is kept in a field so shutdownServer can stop it later. The client passed to process is
 * not used here.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

public class ServerCliProcessor implements LdapCliProcessor {

    private LdapServer ldapServer;

    @Override
    public void intializeSubCommand(final Subparsers subparsers) {
        final Subparser serverParser = subparsers.addParser("server")
                .description("Start the LDAP server.")
                .defaultHelp(true);
        // The two options exclude each other, so at most one of the LDIF settings in process is
        // set on the config.
        final MutuallyExclusiveGroup group = serverParser.addMutuallyExclusiveGroup();
        group.addArgument("--no-users")
                .help("Boot the default Ldap config, but with no users.")
                .action(Arguments.storeTrue())
                .required(false);
        group.addArgument("--ldif")
                .help("Specify your own ldif file to load.  "
                        + "Note if it doesn't use the example.com domain"
                        + "none of the crud operations will work.")
                .type(String.class).required(false);
    }

    @Override
    public void process(final Namespace ns, final LdapCrud ldapCrud) {
        final LdapServer.LdapServerConfig config = new LdapServer.LdapServerConfig();
        config.port = ns.getInt("port");
        // argparse4j turns the dashes of --no-users into the underscore of this key, and the null
        // check covers a namespace lacking it.
        final Boolean noUsers = ns.getBoolean("no_users");
        if (noUsers != null && noUsers) {
            config.ldifClasspathFile = LdapServer.DEFAULT_LDIF_FILE_NO_USERS;
        }
        final String customLdif = ns.getString("ldif");
        if (customLdif != null) {
            config.ldifFilesystemFile = customLdif;
        }

        ldapServer = new LdapServer(config);
        ldapServer.start();
        System.out.println("You can connect to the server now");
        System.out.println("URL:      ldap://" + config.bindAddress + ":" + config.port);
        System.out.println("User DN:  uid=admin,ou=system");
        System.out.println("Password: secret");
    }

    public void shutdownServer() {
        // Stopping is skipped when process never started a server.
        if (ldapServer != null) {
            ldapServer.stop();
        }
    }
}
