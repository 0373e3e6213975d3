/*
 * Adds the "users" subcommand, which takes no arguments and prints every user name the client
 * returns, one per line in sorted order.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

public class ListUsersCliProcessor implements LdapCliProcessor {
    @Override
    public void intializeSubCommand(final Subparsers subparsers) {
        subparsers.addParser("users").description("List all users.").defaultHelp(true);
    }

    @Override
    public void process(final Namespace ns, final LdapCrud ldapCrud) {
        ldapCrud.listAllUsers().stream().sorted().forEach(System.out::println);
    }
}
