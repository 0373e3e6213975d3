/*
 * Extends the example.com client so that each membership is also recorded on the user entry.
 * Adding a user writes the group name into the user's MEMBER_OF_ATTRIBUTE next to the user DN in
 * the group's member; removal undoes both. deleteUser and deleteGroup strip memberships through
 * removeUserFromGroup before deleting, so the remaining entries drop their references to the
 * deleted one. groupListFromUserEntry reads the user-side list back. Listing, creation and the
 * lookups come from the parent unchanged.
 */
package io.confluent.testing.ldap.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

public class ExampleComLdapCrudWithMemberOf extends ExampleComLdapCrud {

  /**
   * Name of the user attribute that holds group names. The membership methods write it and
   * groupListFromUserEntry reads it.
   */
  public static final String MEMBER_OF_ATTRIBUTE = "mail";

  public ExampleComLdapCrudWithMemberOf() {
  }

  public ExampleComLdapCrudWithMemberOf(int port) {
    super(port);
  }

  /**
   * Unlike the parent, memberships are removed while the user entry still exists.
   * removeUserFromGroup here also modifies the user entry, and that modification would fail once
   * the entry is gone.
   */
  @Override
  public synchronized void deleteUser(String inputUserName) {
    String userName = inputUserName.trim();
    if (!userExists(userName)) {
      return;
    }

    List<String> groupsToCleanup = groupsForUser(userName);

    for (String group : groupsToCleanup) {
      removeUserFromGroup(userName, group);
    }

    LdapContext adminContext = getAdminContext();

    try {
      adminContext.destroySubcontext(String.format("uid=%s,ou=users,dc=example,dc=com", userName));
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error removing a user.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  @Override
  public synchronized void deleteGroup(String inputGroupName) {
    String groupName = inputGroupName.trim();
    if (!groupExists(groupName)) {
      return;
    }

    // Users are removed one at a time so each loses the group name from its own entry before the
    // group is deleted.
    List<String> usersToCleanup = usersInGroup(inputGroupName);
    for (String user : usersToCleanup) {
      removeUserFromGroup(user, inputGroupName);
    }

    LdapContext adminContext = getAdminContext();

    try {
      adminContext.destroySubcontext(String.format("cn=%s,ou=groups,dc=example,dc=com", groupName));
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error removing a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  /**
   * Makes two modifications on one context: the group's member first, then the user's attribute.
   * If the second fails, the group change stays. The user entry must exist or the second
   * modification throws.
   */
  @Override
  public synchronized void addUserToGroup(String inputUserName, String inputGroupName) {
    String userName = inputUserName.trim();
    String groupName = inputGroupName.trim();

    if (!groupExists(groupName)) {
      createGroup(groupName);
    } else if (userInGroup(userName, groupName)) {
      return;
    }

    LdapContext adminContext = getAdminContext();

    try {
      String userDn = String.format("uid=%s,ou=users,dc=example,dc=com", userName);
      String groupDn = String.format("cn=%s,ou=groups,dc=example,dc=com", groupName);

      ModificationItem[] member = new ModificationItem[1];
      member[0] = new ModificationItem(
          DirContext.ADD_ATTRIBUTE,
          new BasicAttribute("member", userDn)
      );
      adminContext.modifyAttributes(groupDn, member);

      ModificationItem[] memberOf = new ModificationItem[1];
      // Stores the trimmed group name, e.g. "admins", not the group's DN.
      memberOf[0] = new ModificationItem(
          DirContext.ADD_ATTRIBUTE,
          new BasicAttribute(MEMBER_OF_ATTRIBUTE, groupName)
      );
      adminContext.modifyAttributes(userDn, memberOf);

    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error adding user to a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  /**
   * Reverses addUserToGroup in the same order: the member DN comes off the group, then the group
   * name comes off the user entry.
   */
  @Override
  public synchronized void removeUserFromGroup(String inputUserName, String inputGroupName) {
    if (!userInGroup(inputUserName, inputGroupName)) {
      return;
    }

    String userName = inputUserName.trim();
    String groupName = inputGroupName.trim();
    LdapContext adminContext = getAdminContext();

    try {
      String userDn = String.format("uid=%s,ou=users,dc=example,dc=com", userName);
      String groupDn = String.format("cn=%s,ou=groups,dc=example,dc=com", groupName);

      ModificationItem[] member = {
          new ModificationItem(
              DirContext.REMOVE_ATTRIBUTE,
              new BasicAttribute("member", userDn)
          )
      };
      adminContext.modifyAttributes(groupDn, member);

      ModificationItem[] memberOf = {
          new ModificationItem(
              DirContext.REMOVE_ATTRIBUTE,
              new BasicAttribute(MEMBER_OF_ATTRIBUTE, groupName)
          )
      };
      adminContext.modifyAttributes(userDn, memberOf);

    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error removing user from a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  /**
   * Returns an empty list for an unknown user. Otherwise it fetches only the one attribute from
   * the user entry and returns its values in the order the directory gives them.
   */
  public List<?> groupListFromUserEntry(String inputUserName) {
    String userName = inputUserName.trim();
    ArrayList<?> result = new ArrayList<>();
    if (!userExists(userName)) {
      return result;
    }

    LdapContext adminContext = getAdminContext();

    try {
      String userDn = String.format("uid=%s,ou=users,dc=example,dc=com", userName);
      Attributes attrs = adminContext.getAttributes(userDn, new String[]{MEMBER_OF_ATTRIBUTE});
      Attribute memberOfAttribute = attrs.get(MEMBER_OF_ATTRIBUTE);
      // A user without any group has no such attribute.
      if (memberOfAttribute != null) {
        result = Collections.list(memberOfAttribute.getAll());
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error fetching group list for user.", ne);
    } finally {
      closeContext(adminContext);
    }

    return result;
  }
}
