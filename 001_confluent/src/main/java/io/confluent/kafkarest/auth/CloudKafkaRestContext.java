/*
 * Provides a per-principal context that reuses the default context only for configuration and
 * refuses the producer pool and consumer manager. It builds one Admin client on first request,
 * using the shared admin properties overlaid with the principal's client configs. Shutdown closes
 * that client and drops the principal, after which no new client can be built.
 */
package io.confluent.kafkarest.auth;

import com.google.common.base.Preconditions;

import io.confluent.kafkarest.DefaultKafkaRestContext;
import io.confluent.kafkarest.KafkaRestConfig;
import io.confluent.kafkarest.KafkaRestContext;
import io.confluent.kafkarest.ProducerPool;
import io.confluent.kafkarest.v2.KafkaConsumerManager;

import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClient;

/**
 * The implementation of {@link KafkaRestContext KafkaRestContext} for Cloud. Holds a
 * {@link CloudPrincipal} whose client configs are added to the Admin client's properties.
 */
public final class CloudKafkaRestContext implements KafkaRestContext {

  /**
   * Only used as the source of the configuration; its producer and consumer facilities are never
   * exposed.
   */
  private final DefaultKafkaRestContext delegate;

  /**
   * Volatile so that the null written by shutdown is seen by getAdminProperties, which is not
   * synchronized.
   */
  @Nullable
  private volatile CloudPrincipal principal;
  @Nullable private Admin adminClient;

  public CloudKafkaRestContext(
      CloudPrincipal principal,
      KafkaRestConfig config
  ) {
    this.principal = Objects.requireNonNull(principal);
    this.delegate = new DefaultKafkaRestContext(config);
  }

  @Override
  public KafkaRestConfig getConfig() {
    return delegate.getConfig();
  }

  @Override
  public ProducerPool getProducerPool() {
    throw new UnsupportedOperationException();
  }

  @Override
  public KafkaConsumerManager getKafkaConsumerManager() {
    throw new UnsupportedOperationException();
  }

  /**
   * Lazily creates the client once and then reuses it; synchronized so concurrent callers cannot
   * create two clients.
   */
  @Override
  public synchronized Admin getAdmin() {
    if (adminClient == null) {
      adminClient = AdminClient.create(getAdminProperties());
    }
    return adminClient;
  }

  /**
   * Principal configs are added last, so a key present in both maps takes the principal's value.
   * After shutdown the principal is null and checkState throws IllegalStateException.
   */
  public Properties getAdminProperties() {
    Preconditions.checkState(principal != null);
    Properties properties = new Properties();
    properties.putAll(delegate.getConfig().getAdminProperties());
    properties.putAll(principal.getClientConfigs());
    return properties;
  }

  /**
   * Clearing the field after close lets a later getAdmin fall through to getAdminProperties, which
   * then fails instead of returning a closed client.
   */
  @Override
  public synchronized void shutdown() {
    this.principal = null;
    if (adminClient != null) {
      adminClient.close();
      adminClient = null;
    }
  }
}
