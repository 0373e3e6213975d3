package io.confluent.shaded.io.confluent.telemetry.client;

import java.net.URI;

/**
 * The HTTP proxy requests go through, with the credentials it asks for, or null for none.
 */
public class ProxyConfig {

  private final URI proxyUrl;
  private final Credentials proxyCredentials;

  public ProxyConfig(URI proxyUrl, Credentials proxyCredentials) {
    this.proxyUrl = proxyUrl;
    this.proxyCredentials = proxyCredentials;
  }

  public URI getProxyUrl() {
    return proxyUrl;
  }

  public Credentials getProxyCredentials() {
    return proxyCredentials;
  }
}
