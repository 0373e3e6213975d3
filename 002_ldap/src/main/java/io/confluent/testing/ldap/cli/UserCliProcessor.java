/*
 * Registers the "user" subcommand, which takes a user name and one of five operations, and runs
 * the chosen one against the LDAP client. Results go to stdout and the duplicate-user message goes
 * to stderr. As with groups, the enum constant names are the registered subcommand names, and
 * process maps the parsed name back with valueOf.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.apache.commons.lang.StringUtils;

public class UserCliProcessor implements LdapCliProcessor {
    public enum UserOperation {
        exists, authenticate, groups, create, delete
    }

    @Override
    public void intializeSubCommand(final Subparsers subparsers) {
        final Subparser userParser = subparsers.addParser("user")
                .description("User focused operations.")
                .defaultHelp(true);
        userParser.addArgument("USER").type(String.class).required(true);
        final Subparsers subUserParsers = userParser
                .addSubparsers()
                .dest("subUserParsers");

        subUserParsers.addParser(UserOperation.exists.toString())
                .description("Exists.")
                .defaultHelp(true);
        subUserParsers.addParser(UserOperation.groups.toString())
                .description("List groups.")
                .defaultHelp(true);

        final Subparser authenticateParser = subUserParsers.addParser(UserOperation
                .authenticate
                .toString())
                .description("Authenticate a user.")
                .defaultHelp(true);
        // Authenticate and create both define --password under the same key, so process reads a
        // single value whatever the operation.
        authenticateParser.addArgument("--password")
                .type(String.class)
                .help("optional password for user").required(false);

        final Subparser createParser = subUserParsers.addParser(UserOperation.create.toString())
                .description("Create user.")
                .defaultHelp(true);
        createParser.addArgument("--password")
                .type(String.class)
                .help("optional password for user")
                .required(false);
        subUserParsers.addParser(UserOperation.delete.toString())
                .description("Delete user.")
                .defaultHelp(true);
    }

    @Override
    public void process(final Namespace ns, final LdapCrud ldapCrud) {
        final String userName = ns.getString("USER");
        // This is null for operations that declare no --password, such as exists.
        String password = ns.getString("password");
        final UserOperation userOperation = UserOperation.valueOf(ns.getString("subUserParsers"));

        // A missing, empty or whitespace-only password is replaced by the user name. For example,
        // "user testuser create" creates testuser with password testuser, and authenticate without
        // --password tries testuser as well.
        if (StringUtils.isBlank(password)) {
            password = userName;
        }

        switch (userOperation) {
            case exists:
                System.out.println(ldapCrud.userExists(userName));
                break;
            case groups:
                // Groups are sorted before printing, one per line.
                ldapCrud.groupsForUser(userName).stream().sorted().forEach(System.out::println);
                break;
            case create:
                // Create checks existence first, so a duplicate is reported on stderr instead of
                // calling createUser again.
                if (ldapCrud.userExists(userName)) {
                    System.err.println(String.format("User %s already exists", userName));
                } else {
                    ldapCrud.createUser(userName, password);
                    System.out.println(String.format("Created user %s with password %s",
                            userName, password));
                }
                break;
            case authenticate:
                // A failed check is also printed to stdout, the same stream as success, so callers
                // must read the text to tell the two apart.
                final boolean authenticated = ldapCrud.authenticateUser(userName, password);
                if (authenticated) {
                    System.out.println(String.format("Authenticated user %s with password %s",
                            userName, password));
                } else {
                    System.out.println(String.format("Failed to authenticate user %s with password %s",
                            userName, password));
                }
                break;
            case delete:
                // Deletion has no existence check, and the success line prints once deleteUser
                // returns.
                ldapCrud.deleteUser(userName);
                System.out.println(String.format("Deleted user %s", userName));
                break;
        }
    }
}
