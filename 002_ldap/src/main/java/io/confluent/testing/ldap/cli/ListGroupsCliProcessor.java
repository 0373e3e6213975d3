/*
 * Adds the "groups" subcommand, which takes no arguments and prints every group name the client
 * returns, one per line in sorted order.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

public class ListGroupsCliProcessor implements LdapCliProcessor {
    @Override
    public void intializeSubCommand(final Subparsers subparsers) {
        subparsers.addParser("groups").description("List all groups.").defaultHelp(true);
    }

    @Override
    public void process(final Namespace ns, final LdapCrud ldapCrud) {
        ldapCrud.listAllGroups().stream().sorted().forEach(System.out::println);
    }
}
