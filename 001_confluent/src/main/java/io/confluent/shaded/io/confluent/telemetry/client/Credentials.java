package io.confluent.shaded.io.confluent.telemetry.client;

/**
 * A user name and password for HTTP basic authentication.
 */
public class Credentials {

  private final String username;
  private final String password;

  public Credentials(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
