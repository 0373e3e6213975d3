/*
 * Serves replica status for a whole topic or for one partition, under a topic's partitions path.
 * Each endpoint waits on the ReplicaStatusManager's future and wraps the list as a
 * KafkaReplicaStatusList whose self link is the request URI.
 */
package io.confluent.kafkarest.resources;

import static io.confluent.kafkarest.resources.ExtensionsResourcesModule.await;

import io.confluent.kafkarest.controllers.ReplicaStatusManager;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("/v3/clusters/{cluster_id}/topics/{topic_name}/partitions")
@Produces(MediaType.APPLICATION_JSON)
public final class ReplicaStatusResource {

  /**
   * Resolved in each call, once the request filters have set the request's context.
   */
  private final Provider<ReplicaStatusManager> replicaStatusManager;

  /**
   * Injected by JAX-RS and read only for the request URI.
   */
  @Context
  private UriInfo uriInfo;

  @Inject
  public ReplicaStatusResource(Provider<ReplicaStatusManager> replicaStatusManager) {
    this.replicaStatusManager = replicaStatusManager;
  }

  /**
   * The literal segment "-" stands for all partitions. JAX-RS prefers this literal path over the
   * {partition_id} template, so "-" never reaches the int parameter.
   */
  @GET
  @Path("/-/replica-status")
  public Map<String, Object> listTopicReplicaStatus(
      @PathParam("cluster_id") String clusterId, @PathParam("topic_name") String topicName) {
    return ExtensionsResourcesModule.list("KafkaReplicaStatusList", uriInfo.getRequestUri().toString(),
        await(replicaStatusManager.get().listTopicReplicaStatus(clusterId, topicName)));
  }

  /**
   * JAX-RS converts partition_id to int before calling the method, so a non-numeric value is
   * rejected without the manager being called.
   */
  @GET
  @Path("/{partition_id}/replica-status")
  public Map<String, Object> listPartitionReplicaStatus(
      @PathParam("cluster_id") String clusterId,
      @PathParam("topic_name") String topicName,
      @PathParam("partition_id") int partitionId) {
    return ExtensionsResourcesModule.list("KafkaReplicaStatusList", uriInfo.getRequestUri().toString(),
        await(replicaStatusManager.get().listPartitionReplicaStatus(clusterId, topicName, partitionId)));
  }
}
