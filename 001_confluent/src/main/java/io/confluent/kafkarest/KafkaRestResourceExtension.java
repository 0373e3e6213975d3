/*
 * Plugs the extension backends, controllers and resources into the REST application by registering
 * their HK2 binders. The first two are passed as ready instances, while the resources binder is
 * passed as a class for the runtime to instantiate.
 */
package io.confluent.kafkarest;

import io.confluent.kafkarest.backends.ExtensionsBackendsModule;
import io.confluent.kafkarest.controllers.ExtensionsControllersModule;
import io.confluent.kafkarest.extension.RestResourceExtension;
import io.confluent.kafkarest.resources.ExtensionsResourcesModule;

import javax.ws.rs.core.Configurable;

public class KafkaRestResourceExtension implements RestResourceExtension {

  @Override
  public void register(final Configurable<?> config,
      final KafkaRestConfig kafkaRestConfig) {
    config.register(new ExtensionsBackendsModule());
    config.register(new ExtensionsControllersModule());
    config.register(ExtensionsResourcesModule.class);
  }


  @Override
  public void clean() {}
}
