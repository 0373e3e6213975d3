/*
 * Serves the cluster-link endpoints under /v3/clusters/{cluster_id}/links: list, get, create and
 * delete, each waiting on a LinkManager future. Each returned Link becomes LinkData carrying a
 * self URL and a resource name built from the path's cluster id and the link name. Create and
 * delete answer 204 with no body.
 */
package io.confluent.kafkarest.resources;

import static io.confluent.kafkarest.resources.ExtensionsResourcesModule.await;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.kafkarest.controllers.Entities;
import io.confluent.kafkarest.controllers.LinkManager;
import io.confluent.kafkarest.entities.Link;
import io.confluent.kafkarest.entities.v3.LinkData;
import io.confluent.kafkarest.entities.v3.Resource;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/v3/clusters/{cluster_id}/links")
@Produces(MediaType.APPLICATION_JSON)
public final class ClusterLinksResource {

  /**
   * Resolved in each call, once the request filters have set the request's context.
   */
  private final Provider<LinkManager> linkManager;

  /**
   * Injected by JAX-RS. It gives the request URI used as the list's self link and the base URI
   * used for each link's URL.
   */
  @Context
  private UriInfo uriInfo;

  @Inject
  public ClusterLinksResource(Provider<LinkManager> linkManager) {
    this.linkManager = linkManager;
  }

  @GET
  public Map<String, Object> listLinks(@PathParam("cluster_id") String clusterId) {
    // Every listed link is rendered under the cluster id from the path, not the link's own
    // getClusterId.
    return ExtensionsResourcesModule.list("KafkaLinkDataList", uriInfo.getRequestUri().toString(),
        await(linkManager.get().listLinks(clusterId)).stream()
            .map(link -> toLinkData(clusterId, link))
            .collect(Collectors.toList()));
  }

  @GET
  @Path("/{link_name}")
  public LinkData getLink(
      @PathParam("cluster_id") String clusterId, @PathParam("link_name") String linkName) {
    // Passes the Optional and a message naming the link to Entities.checkEntityExists, whose Link
    // is then rendered.
    Link link = Entities.checkEntityExists(
        await(linkManager.get().getLink(clusterId, linkName)), "Link %s cannot be found.", linkName);
    return toLinkData(clusterId, link);
  }

  /**
   * When absent, validate_only and validate_link arrive as false, since JAX-RS defaults primitive
   * booleans.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response createLink(
      @PathParam("cluster_id") String clusterId,
      @QueryParam("link_name") String linkName,
      @QueryParam("validate_only") boolean validateOnly,
      @QueryParam("validate_link") boolean validateLink,
      CreateLinkRequest request) {
    // A request with no body is treated as an empty one: no remote cluster ids and an empty config
    // map.
    CreateLinkRequest body = request != null ? request : new CreateLinkRequest();
    // link_name comes from the query string, so a request without it reaches the manager with a
    // null name.
    await(linkManager.get().createLink(clusterId,
        Optional.ofNullable(body.sourceClusterId),
        Optional.ofNullable(body.destinationClusterId),
        linkName,
        body.configs,
        validateLink,
        validateOnly));
    return Response.noContent().build();
  }

  @DELETE
  @Path("/{link_name}")
  public Response deleteLink(
      @PathParam("cluster_id") String clusterId,
      @PathParam("link_name") String linkName,
      @QueryParam("force") boolean force,
      @QueryParam("validate_only") boolean validateOnly) {
    // force and validate_only default to false when absent, and the call answers 204 once the
    // future completes.
    await(linkManager.get().deleteLink(clusterId, linkName, force, validateOnly));
    return Response.noContent().build();
  }

  private LinkData toLinkData(String clusterId, Link link) {
    return LinkData.fromLink(link)
        .setMetadata(Resource.Metadata.create(
            uriInfo.getBaseUriBuilder()
                .path("v3/clusters/{cluster_id}/links/{link_name}")
                .build(clusterId, link.getLinkName())
                .toString(),
            "crn:///kafka=" + clusterId + "/link=" + link.getLinkName()))
        .build();
  }

  /**
   * The body of a create request: the remote cluster's id on either side, and the link's configs.
   */
  public static final class CreateLinkRequest {
    /**
     * Left null when absent, which createLink passes on as Optional.empty.
     */
    @JsonProperty("source_cluster_id")
    public String sourceClusterId;

    @JsonProperty("destination_cluster_id")
    public String destinationClusterId;

    /**
     * Defaults to an empty map so an omitted configs property reaches the manager as an empty map;
     * an explicit JSON null replaces the default.
     */
    @JsonProperty("configs")
    public Map<String, String> configs = Collections.emptyMap();
  }
}
