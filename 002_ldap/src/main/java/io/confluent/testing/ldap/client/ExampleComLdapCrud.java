/*
 * Implements the LdapCrud user and group operations against a directory under dc=example,dc=com.
 * Users are inetOrgPerson entries under ou=users keyed by uid, groups are groupOfNames entries
 * under ou=groups keyed by cn, and a membership is a member value holding the user's DN. Every
 * operation except authenticateUser opens its own admin context through getAdminContext and closes
 * it in finally, so no connection is shared between calls. Mutating methods are synchronized on
 * the instance, trim names and check existence first through the interface's case-insensitive
 * lookups, which makes repeated calls no-ops.
 */
package io.confluent.testing.ldap.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class ExampleComLdapCrud implements LdapCrud {

  private int port = 8389;
  private String hostname = "127.0.0.1";

  public ExampleComLdapCrud() {
  }

  public ExampleComLdapCrud(int port) {
    this.port = port;
  }


  public ExampleComLdapCrud(String hostname, int port) {
    this.port = port;
    this.hostname = hostname;
  }

  /**
   * Accepts null so finally blocks can call it even when the context was never created; a close
   * failure becomes an unchecked exception.
   */
  protected static void closeContext(LdapContext context) {
    if (context != null) {
      try {
        context.close();
      } catch (NamingException ne) {
        throw new RuntimeException("LDAP error closing LdapContext.", ne);
      }
    }
  }

  /**
   * Binds with simple authentication as uid=admin,ou=system. Each caller owns the returned context
   * and must pass it to closeContext. A bind failure is rethrown unchecked.
   */
  protected LdapContext getAdminContext() {
    Properties adminProps = new Properties();
    adminProps.put(Context.PROVIDER_URL, "ldap://" + hostname + ":" + port);
    adminProps.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    adminProps.put(Context.SECURITY_AUTHENTICATION, "simple");
    adminProps.put(Context.SECURITY_PRINCIPAL, "uid=admin,ou=system");
    adminProps.put(Context.SECURITY_CREDENTIALS, "secret");
    try {
      return new InitialLdapContext(adminProps, null);
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error closing AdminContext.", ne);
    }
  }

  /**
   * Succeeds only if a simple bind as the user's DN works. Any NamingException, such as a wrong
   * password or an unreachable server, yields false rather than an error. The bound context is
   * closed before the result is returned.
   */
  @Override
  public boolean authenticateUser(String user, String password) {
    // With an empty password a simple bind is an unauthenticated bind, which proves nothing.
    if (password.isEmpty()) {
      return false;
    }
    Properties env = new Properties();
    env.put(Context.PROVIDER_URL, "ldap://" + hostname + ":" + port);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.SECURITY_AUTHENTICATION, "simple");

    // For user "alice" the principal is uid=alice,ou=users,dc=example,dc=com.
    env.put(Context.SECURITY_PRINCIPAL, String.format("uid=%s,ou=users,dc=example,dc=com", user));
    env.put(Context.SECURITY_CREDENTIALS, password);
    LdapContext ctx = null;
    try {
      ctx = new InitialLdapContext(env, null);
      return true;
    } catch (NamingException e) {
      return false;
    } finally {
      closeContext(ctx);
    }
  }

  /**
   * Searches the whole subtree under ou=users for inetOrgPerson entries and returns their uid
   * values in search order.
   */
  @Override
  public List<String> listAllUsers() {
    LdapContext adminContext = getAdminContext();

    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    List<String> result = new ArrayList<>();
    try {
      NamingEnumeration users = adminContext.search(
          "ou=users,dc=example,dc=com",
          "(objectClass=inetOrgPerson)",
          controls
      );
      while (users.hasMore()) {
        SearchResult user = (SearchResult) users.next();
        // Result names are relative to the search base, e.g. "uid=alice", so dropping the
        // four-character prefix leaves "alice".
        String userName = user.getName().substring("uid=".length());
        result.add(userName);
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error listing all users.", ne);
    } finally {
      closeContext(adminContext);
    }
    return result;
  }

  /**
   * Does nothing if the user exists in any letter case. Otherwise adds an entry whose cn, sn and
   * uid all equal the trimmed name, with the given password.
   */
  @Override
  public synchronized void createUser(String inputUserName, String password) {
    String userName = inputUserName.trim();
    if (userExists(userName)) {
      return;
    }

    LdapContext adminContext = getAdminContext();

    Attributes entry = new BasicAttributes();
    entry.put("cn", userName);
    entry.put("sn", userName);
    entry.put("uid", userName);
    entry.put("userPassword", password);

    // listAllUsers filters on this class, so an entry without it would not be listed or found by
    // userExists.
    entry.put("objectClass", "inetOrgPerson");

    String entryDN = String.format("uid=%s,ou=users,dc=example,dc=com", userName);

    try {
      adminContext.createSubcontext(entryDN, entry);
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error creating a new user.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  /**
   * Reads the user list once instead of calling userExists per name, then creates the new users
   * over one context, each with its name as password. Example: existing ["Alice"] and input
   * ["alice", " bob", "Bob"] create only "bob". A failure part-way through leaves the earlier
   * entries in place.
   */
  @Override
  public synchronized void createUsers(List<String> users) {
    // Like userExists, this set ignores case. Each name taken joins it, so a repeat is skipped.
    Set<String> allExistingUsers = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    allExistingUsers.addAll(listAllUsers());

    List<String> usersToCreate = users.stream()
        .map(String::trim)
        .filter(allExistingUsers::add)
        .collect(Collectors.toList());

    // Skips opening a connection when nothing is new.
    if (usersToCreate.isEmpty()) {
      return;
    }

    LdapContext adminContext = getAdminContext();

    try {
      for (String userName : usersToCreate) {

        Attributes entry = new BasicAttributes();
        entry.put("cn", userName);
        entry.put("sn", userName);
        entry.put("uid", userName);
        entry.put("userPassword", userName);

        entry.put("objectClass", "inetOrgPerson");

        String entryDN = String.format("uid=%s,ou=users,dc=example,dc=com", userName);

        adminContext.createSubcontext(entryDN, entry);
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error creating a new user.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  /**
   * Collects the groups that list the user, deletes the user entry, then strips the user's DN from
   * each of those groups, each removal with its own context. Membership is read from group
   * entries, so the cleanup still works after the user entry is gone.
   */
  @Override
  public synchronized void deleteUser(String inputUserName) {
    String userName = inputUserName.trim();
    if (!userExists(userName)) {
      return;
    }

    List<String> groupsToCleanup = groupsForUser(userName);

    LdapContext adminContext = getAdminContext();

    try {
      adminContext.destroySubcontext(String.format("uid=%s,ou=users,dc=example,dc=com", userName));
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error removing a user.", ne);
    } finally {
      closeContext(adminContext);
    }

    for (String group : groupsToCleanup) {
      removeUserFromGroup(userName, group);
    }
  }

  /**
   * Same pattern as listAllUsers over groupOfNames entries under ou=groups; "cn=admins" yields
   * "admins".
   */
  @Override
  public List<String> listAllGroups() {
    LdapContext adminContext = getAdminContext();

    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    List<String> result = new ArrayList<>();
    try {
      NamingEnumeration groups = adminContext.search(
          "ou=groups,dc=example,dc=com",
          "(objectClass=groupOfNames)",
          controls
      );
      while (groups.hasMore()) {
        SearchResult group = (SearchResult) groups.next();
        String groupName = group.getName().substring("cn=".length());
        result.add(groupName);
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error listing all groups.", ne);
    } finally {
      closeContext(adminContext);
    }
    return result;
  }

  /**
   * Does nothing if the group exists in any letter case.
   */
  @Override
  public synchronized void createGroup(String inputGroupName) {
    String groupName = inputGroupName.trim();
    if (groupExists(groupName)) {
      return;
    }

    LdapContext adminContext = getAdminContext();

    Attributes attributes = new BasicAttributes();
    attributes.put("objectClass", "groupOfNames");
    attributes.put("cn", groupName);
    // Placeholder member, since groupOfNames requires at least one member. The directory rejects
    // an empty uid, so it is "uid=-", too short for usersInGroup to read as a user.
    attributes.put("member", "uid=-");

    // For "admins" the DN is cn=admins,ou=groups,dc=example,dc=com.
    String groupEntryDN = "cn=" + groupName + ",ou=groups,dc=example,dc=com";
    try {
      adminContext.createSubcontext(groupEntryDN, attributes);
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error creating a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  /**
   * Deletes only the group entry and does nothing if no such group exists.
   */
  @Override
  public synchronized void deleteGroup(String inputGroupName) {
    String groupName = inputGroupName.trim();
    if (!groupExists(groupName)) {
      return;
    }

    // Users in the group are not cleaned up here.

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
   * Returns an empty list for an unknown group. Otherwise it searches from the group's own DN and
   * reads its member values, dropping the placeholder. Names are taken from the DNs as stored and
   * are not checked against existing users.
   */
  @Override
  public List<String> usersInGroup(String inputGroupName) {
    String groupName = inputGroupName.trim();
    if (!groupExists(groupName)) {
      return Collections.emptyList();
    }

    LdapContext adminContext = getAdminContext();

    List<String> result = new ArrayList<>();

    try {
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      NamingEnumeration groups = adminContext.search(
          String.format("cn=%s,ou=groups,dc=example,dc=com", groupName),
          "(objectClass=groupOfNames)",
          controls
      );
      while (groups.hasMore()) {
        SearchResult group = (SearchResult) groups.next();

        // Groups made by createGroup always carry at least the placeholder member.
        Attribute memberAttribute = group.getAttributes().get("member");

        NamingEnumeration ne = memberAttribute.getAll();
        while (ne.hasMore()) {

          String userLine = (String) ne.next();
          // Values are full DNs: "uid=alice,ou=users,dc=example,dc=com" yields "alice", and the
          // placeholder "uid=-" is too short to be read.
          if (userLine != null && userLine.length() > 5) {
            String userName = userLine.substring("uid=".length(), userLine.indexOf(","));
            // Skip a member with an empty uid.
            if (!"".equals(userName)) {
              result.add(userName);
            }
          }
        }
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error looking up users in a group.", ne);
    } finally {
      closeContext(adminContext);
    }

    return result;
  }

  /**
   * A missing group is created first. The new group holds only the placeholder, so the membership
   * check is skipped. Otherwise the method returns if the user is already a member in any letter
   * case. The user's DN is added without checking that the user entry exists.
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

    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error adding user to a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  /**
   * Batch form. An empty list returns before any lookup. Existing members are read once, and each
   * new name is added as its own modification over one context. Example: a group holding "alice"
   * and input ["Alice", "carol", "carol"] add only carol, once.
   */
  @Override
  public synchronized void groupUsers(String inputGroupName, List<String> userNames) {
    if (userNames.isEmpty()) {
      return;
    }

    String groupName = inputGroupName.trim();

    // Case is ignored, as in userInGroup. Each name taken joins the set, so a repeat is skipped.
    Set<String> usersAlreadyInGroup = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    if (!groupExists(groupName)) {
      createGroup(groupName);
    } else {
      usersAlreadyInGroup.addAll(usersInGroup(groupName));
    }

    List<String> usersToAdd = userNames.stream()
        .map(String::trim)
        .filter(usersAlreadyInGroup::add)
        .collect(Collectors.toList());

    if (usersToAdd.isEmpty()) {
      return;
    }

    LdapContext adminContext = getAdminContext();

    try {

      for (String userName : usersToAdd) {
        String userDn = String.format("uid=%s,ou=users,dc=example,dc=com", userName);
        String groupDn = String.format("cn=%s,ou=groups,dc=example,dc=com", groupName);

        ModificationItem[] member = new ModificationItem[1];
        member[0] = new ModificationItem(
            DirContext.ADD_ATTRIBUTE,
            new BasicAttribute("member", userDn)
        );

        adminContext.modifyAttributes(groupDn, member);
      }

    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error adding users to a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  /**
   * The membership check trims both names itself, so untrimmed input is accepted. Only the user's
   * DN value is removed, so other members and the placeholder stay.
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
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error removing user from a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }
}
