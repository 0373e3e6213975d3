/*
 * Lists, looks up, creates and deletes cluster links through a ConfluentAdmin client. Every
 * operation first resolves the local cluster through ClusterManager and rejects an unknown id with
 * a "cannot be found" message. Only then does it call the admin client, converting the Kafka
 * future into a CompletableFuture. Link listings are mapped into Link entities. Every future
 * returned to callers is wrapped by ErrorUtils.catchClusterLinkingExceptions, and all admin calls
 * use the same 60-second timeout.
 */
package io.confluent.kafkarest.controllers;

import com.google.common.collect.ImmutableList;

import io.confluent.kafkarest.common.KafkaFutures;
import io.confluent.kafkarest.entities.Cluster;
import io.confluent.kafkarest.entities.Link;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.kafka.clients.admin.ClusterLinkListing;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.CreateClusterLinksOptions;
import org.apache.kafka.clients.admin.DeleteClusterLinksOptions;
import org.apache.kafka.clients.admin.ListClusterLinksOptions;
import org.apache.kafka.clients.admin.NewClusterLink;

final class LinkManagerImpl implements LinkManager {

  private final ConfluentAdmin adminClient;
  private final ClusterManager clusterManager;

  /**
   * 60 seconds becomes 60000 ms through Math.toIntExact, which would throw only if a timeout
   * exceeded the int range.
   */
  private static final Duration DEFAULT_METADATA_TIMEOUT = Duration.ofSeconds(60);

  /**
   * Asks for each link's topics so that toLink can fill the topic list. It is an instance field
   * shared by both listing calls.
   */
  ListClusterLinksOptions LIST_CLUSTER_LINKS_OPTIONS =
      new ListClusterLinksOptions()
          .includeTopics(true)
          .timeoutMs(Math.toIntExact(DEFAULT_METADATA_TIMEOUT.toMillis()));

  @Inject
  LinkManagerImpl(ConfluentAdmin adminClient, ClusterManager clusterManager) {
    this.adminClient = Objects.requireNonNull(adminClient);
    this.clusterManager = Objects.requireNonNull(clusterManager);
  }

  /**
   * The cluster value itself is unused by callers; this step only ensures the local cluster exists
   * before any link call is made.
   */
  private CompletableFuture<Cluster> getValidCluster(String clusterId) {
    return clusterManager
        .getCluster(clusterId)
        .thenApply(
            cluster -> Entities.checkEntityExists(cluster, "Cluster %s cannot be found.", clusterId));
  }

  /**
   * A listing without topics yields an empty immutable list rather than null.
   */
  private static Link toLink(ClusterLinkListing listing) {
    return Link.create(
        listing.linkName(),
        listing.clusterId(),
        listing.linkId(),
        listing
            .topics()
            .map(topics -> topics.stream().collect(ImmutableList.toImmutableList()))
            .orElse(new ImmutableList.Builder<String>().build()));
  }

  private static List<Link> toLinks(Collection<ClusterLinkListing> links) {
    return links.stream().map(LinkManagerImpl::toLink).collect(Collectors.toList());
  }

  /**
   * Matches by exact link name; if several listings share a name, findAny may return any one, and
   * no match gives an empty Optional.
   */
  private static Optional<Link> filterLink(
      Collection<ClusterLinkListing> links, String linkName) {
    return links.stream()
        .filter(listing -> listing.linkName().equals(linkName))
        .map(LinkManagerImpl::toLink)
        .findAny();
  }

  @Override
  public CompletableFuture<List<Link>> listLinks(String clusterId) {

    // Lists all links on the cluster, with topics, and converts each listing in order.
    CompletableFuture<List<Link>> result =
        getValidCluster(clusterId)
            .thenCompose(
                cluster -> {
                  return KafkaFutures.toCompletableFuture(
                      adminClient
                          .listClusterLinks(LIST_CLUSTER_LINKS_OPTIONS)
                          .result());
                })
            .thenApply(LinkManagerImpl::toLinks);

    // Applied to the whole chain, so failures from both the cluster check and the admin call pass
    // through it.
    return ErrorUtils.catchClusterLinkingExceptions(result);
  }

  @Override
  public CompletableFuture<Optional<Link>> getLink(String clusterId, String linkName) {

    // Reuses the full listing and filters it client-side, because no per-name lookup is made.
    CompletableFuture<Optional<Link>> result =
        getValidCluster(clusterId)
            .thenCompose(
                cluster -> {
                  return KafkaFutures.toCompletableFuture(
                      adminClient
                          .listClusterLinks(LIST_CLUSTER_LINKS_OPTIONS)
                          .result())
                      .thenApply(links -> filterLink(links, linkName));
                });

    return ErrorUtils.catchClusterLinkingExceptions(result);
  }

  @Override
  public CompletableFuture<Void> createLink(String localClusterId,
      Optional<String> sourceClusterId,
      Optional<String> destinationClusterId,
      String linkName,
      Map<String, String> configs,
      boolean validateLink,
      boolean validateOnly) {
    CreateClusterLinksOptions createOptions =
        new CreateClusterLinksOptions()
            .timeoutMs(Math.toIntExact(DEFAULT_METADATA_TIMEOUT.toMillis()))
            .validateLink(validateLink)
            .validateOnly(validateOnly);


    // The remote cluster id is picked from the link mode. If configs has link.mode set to SOURCE,
    // the mode is not DESTINATION, so destinationClusterId is used. If link.mode is absent or
    // equals DESTINATION, sourceClusterId is used.
    String linkModeProp = "link.mode";
    String destinationLinkMode = "DESTINATION";
    Optional <String> remoteClusterId = configs.containsKey(linkModeProp) &&
        !configs.get(linkModeProp).equals(destinationLinkMode) ?
        destinationClusterId : sourceClusterId;
    // An empty chosen Optional is passed on as a null remote cluster id.
    NewClusterLink link = new NewClusterLink(linkName, remoteClusterId.orElse(null), configs);

    CompletableFuture<Void> result =
        getValidCluster(localClusterId)
            .thenCompose(
                cluster -> {
                  // A single-link batch, so all() completes with that link's outcome.
                  return KafkaFutures.toCompletableFuture(
                      adminClient
                          .createClusterLinks(Collections.singletonList(link), createOptions)
                          .all());
                });
    return ErrorUtils.catchClusterLinkingExceptions(result);
  }

  @Override
  public CompletableFuture<Void> deleteLink(
      String clusterId, String linkName, boolean force, boolean validateOnly) {
    DeleteClusterLinksOptions deleteOptions =
        new DeleteClusterLinksOptions()
            .timeoutMs(Math.toIntExact(DEFAULT_METADATA_TIMEOUT.toMillis()))
            .force(force)
            .validateOnly(validateOnly);

    // The delete request is only issued after the cluster check succeeds; thenCompose then waits
    // on its completion future.
    CompletableFuture<Void> result =
        getValidCluster(clusterId)
            .thenApply(
                cluster ->
                    adminClient.deleteClusterLinks(Collections.singletonList(linkName), deleteOptions))
            .thenCompose(deleteResult -> KafkaFutures.toCompletableFuture(deleteResult.all()));
    return ErrorUtils.catchClusterLinkingExceptions(result);
  }
}
