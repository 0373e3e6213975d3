package io.confluent.kafkarest.backends;

import io.confluent.kafkarest.KafkaRestContext;
import io.confluent.kafkarest.auth.CloudKafkaRestContext;
import io.confluent.kafkarest.extension.KafkaRestContextProvider;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Binds a ConfluentAdmin per request, made with the current context's admin properties (a Cloud
 * context's own, which carry the user's credentials) and closed when the request ends.
 */
public final class ExtensionsBackendsModule extends AbstractBinder {

  @Override
  protected void configure() {
    bindFactory(ConfluentAdminFactory.class).to(ConfluentAdmin.class).in(RequestScoped.class);
  }

  private static final class ConfluentAdminFactory implements Factory<ConfluentAdmin> {

    @Override
    public ConfluentAdmin provide() {
      KafkaRestContext context = KafkaRestContextProvider.getCurrentContext();
      return ConfluentAdmin.create(context instanceof CloudKafkaRestContext
          ? ((CloudKafkaRestContext) context).getAdminProperties()
          : context.getConfig().getAdminProperties());
    }

    @Override
    public void dispose(ConfluentAdmin admin) {
      admin.close();
    }
  }
}
