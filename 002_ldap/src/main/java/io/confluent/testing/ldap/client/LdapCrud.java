/*
 * Defines the user and group operations of a directory client, with defaults built from the
 * abstract methods. Single-name overloads use the name as the password, batch forms loop over
 * single calls, and existence and membership checks list everything and compare trimmed names
 * ignoring case. Implementations may override the batch forms to save lookups.
 */
package io.confluent.testing.ldap.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public interface LdapCrud {
  default boolean authenticateUser(String userName) {
    return authenticateUser(userName, userName);
  }

  boolean authenticateUser(String userName, String password);

  List<String> listAllUsers();

  /**
   * The password equals the user name, matching the one-argument authenticateUser default.
   */
  default void createUser(String userName) {
    createUser(userName, userName);
  }

  void createUser(String userName, String password);

  default void createUsers(List<String> users) {
    for (String userName: users) {
      createUser(userName, userName);
    }
  }

  default void createUsers(String... users) {
    createUsers(Arrays.asList(users));
  }

  void deleteUser(String userName);

  /**
   * Lists every user on each call; "Alice " matches a stored "alice".
   */
  default boolean userExists(String inputUserName) {
    String userName = inputUserName.trim();
    return listAllUsers().stream()
            .anyMatch(user -> StringUtils.equalsIgnoreCase(userName, user));
  }

  List<String> listAllGroups();

  void createGroup(String groupName);

  default void createGroups(List<String> groups) {
    for (String group: groups) {
      createGroup(group);
    }
  }

  void deleteGroup(String groupName);

  default boolean groupExists(String inputGroupName) {
    String groupName = inputGroupName.trim();
    return listAllGroups().stream()
            .anyMatch(group -> StringUtils.equalsIgnoreCase(groupName, group));
  }

  List<String> usersInGroup(String groupName);

  void addUserToGroup(String userName, String groupName);

  default void groupUsers(String groupName, List<String> userNames) {
    for (String userName: userNames) {
      addUserToGroup(userName, groupName);
    }
  }

  default void groupUsers(String groupName, String... userNames) {
    groupUsers(groupName, Arrays.asList(userNames));
  }

  void removeUserFromGroup(String userName, String groupName);

  /**
   * Only the user name side is trimmed here; usersInGroup receives the trimmed group name.
   */
  default boolean userInGroup(String inputUserName, String inputGroupName) {
    String userName = inputUserName.trim();
    String groupName = inputGroupName.trim();
    return usersInGroup(groupName).stream().anyMatch(u -> StringUtils.equalsIgnoreCase(userName, u));
  }

  /**
   * Makes one usersInGroup call per group, so the cost grows with the number of groups; names
   * match ignoring case.
   */
  default List<String> groupsForUser(String inputUserName) {
    String userName = inputUserName.trim();
    List<String> groupsForUser = new ArrayList<>();
    for (String groupName : listAllGroups()) {
      List<String> users = usersInGroup(groupName);
      if (users.stream().anyMatch(u -> StringUtils.equalsIgnoreCase(u, userName))) {
        groupsForUser.add(groupName);
      }
    }
    return groupsForUser;
  }
}
