/*
 * Contract for one subcommand: register its arguments on the shared subparsers, then act on the
 * parsed namespace.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

public interface LdapCliProcessor {
    void intializeSubCommand(Subparsers subparsers);
    void process(final Namespace ns, final LdapCrud ldapCrud);
}
