/*
 * Registers the "group" subcommand, which takes a group name and one of six operations, and later
 * runs the chosen operation against the LDAP client. Results go to stdout and the duplicate-group
 * message goes to stderr. The enum constant names double as subcommand names, so valueOf in
 * process ties the parser registration to the switch.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

public class GroupCliProcessor implements LdapCliProcessor {

    /**
     * Constant names are lowercase because toString() supplies the text registered for each
     * sub-subcommand and valueOf parses it back, so renaming one side without the other breaks
     * dispatch.
     */
    public enum GroupOperation {
        exists, users, create, delete, add, remove
    }

    @Override
    public void intializeSubCommand(final Subparsers subparsers) {
        final Subparser groupParser = subparsers.addParser("group")
                .description("Group focused operations.")
                .defaultHelp(true);
        groupParser.addArgument("GROUP").type(String.class).required(true);
        final Subparsers subGroupParsers = groupParser
                .addSubparsers()
                .dest("subGroupParsers");

        subGroupParsers.addParser(GroupOperation.exists.toString())
                .description("Exists.")
                .defaultHelp(true);
        subGroupParsers.addParser(GroupOperation.users.toString())
                .description("List users.")
                .defaultHelp(true);
        subGroupParsers.addParser(GroupOperation.create.toString())
                .description("Create group.")
                .defaultHelp(true);
        subGroupParsers.addParser(GroupOperation.delete.toString())
                .description("Delete group.")
                .defaultHelp(true);

        final Subparser addParser = subGroupParsers.addParser(GroupOperation.add.toString())
                .description("Add user to group.")
                .defaultHelp(true);
        addParser.addArgument("USER").type(String.class).help("user to add to group").required(true);

        final Subparser deleteParser = subGroupParsers.addParser(GroupOperation.remove.toString())
                .description("Remove user from group.")
                .defaultHelp(true);
        deleteParser.addArgument("USER").type(String.class).help("user to remove from group").required(true);
    }

    @Override
    public void process(final Namespace ns, final LdapCrud ldapCrud) {
        final String groupName = ns.getString("GROUP");
        // Only add and remove declare USER, so for the other operations the key is absent and this
        // stays null, which those branches never read.
        final String userName = ns.getString("USER");
        final GroupOperation groupOperation = GroupOperation.valueOf(ns.getString("subGroupParsers"));

        switch (groupOperation) {
            case exists:
                System.out.println(ldapCrud.groupExists(groupName));
                break;
            case users:
                // Sorting gives an alphabetical listing whatever order the client returns.
                ldapCrud.usersInGroup(groupName).stream().sorted().forEach(System.out::println);
                break;
            case create:
                // Create checks first, so an existing group gets a message on stderr instead of a
                // second create call.
                if (ldapCrud.groupExists(groupName)) {
                    System.err.println(String.format("Group %s already exists", groupName));
                } else {
                    ldapCrud.createGroup(groupName);
                    System.out.println(String.format("Created group %s", groupName));
                }
                break;
            // Delete, add and remove call the client without any existence check and print success
            // once the call returns.
            case delete:
                ldapCrud.deleteGroup(groupName);
                System.out.println(String.format("Deleted group %s", groupName));
                break;
            case add:
                ldapCrud.addUserToGroup(userName, groupName);
                System.out.println(String.format("Added user %s to group %s", userName, groupName));
                break;
            case remove:
                ldapCrud.removeUserFromGroup(userName, groupName);
                System.out.println(String.format("Removed user %s from group %s", userName, groupName));
                break;
        }
    }
}
