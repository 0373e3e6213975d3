package io.confluent.kafkarest.resources;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

/**
 * Registers the resources that serve cluster links and replica status.
 */
public final class ExtensionsResourcesModule implements Feature {

  @Override
  public boolean configure(FeatureContext context) {
    context.register(ClusterLinksResource.class);
    context.register(ReplicaStatusResource.class);
    return true;
  }

  /**
   * Waits for the controller's answer; its failure is rethrown as it is, for the host to map.
   */
  static <T> T await(CompletableFuture<T> future) {
    try {
      return future.join();
    } catch (CompletionException e) {
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw e;
    }
  }

  static Map<String, Object> list(String kind, String self, List<?> data) {
    Map<String, Object> list = new LinkedHashMap<>();
    list.put("kind", kind);
    list.put("metadata", Map.of("self", self));
    list.put("data", data);
    return list;
  }
}
