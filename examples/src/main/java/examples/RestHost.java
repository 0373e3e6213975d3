/*
 * Runs a Jersey application on the JDK HTTP server, with properties from the file named by the
 * first argument or from a bundled resource. start builds one KafkaRestConfig and one default
 * context. It binds the config, a request-scoped Admin and the cluster and topic managers, then
 * registers the context filter, error mapper and cluster resource. Each listed extension then
 * registers its own parts on the same application. Per request, the filter sets the current
 * context, CurrentAdmin takes the Admin from it, and ClustersResource answers through the injected
 * ClusterManager.
 */
package examples;

import com.sun.net.httpserver.HttpServer;

import io.confluent.kafkarest.DefaultKafkaRestContext;
import io.confluent.kafkarest.KafkaRestConfig;
import io.confluent.kafkarest.KafkaRestContext;
import io.confluent.kafkarest.controllers.ClusterManager;
import io.confluent.kafkarest.controllers.ClusterManagerImpl;
import io.confluent.kafkarest.controllers.Entities;
import io.confluent.kafkarest.controllers.TopicManager;
import io.confluent.kafkarest.controllers.TopicManagerImpl;
import io.confluent.kafkarest.extension.KafkaRestContextProvider;
import io.confluent.kafkarest.extension.RestResourceExtension;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletionException;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.errors.AuthenticationException;
import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The REST host's running part (a stand-in of the server that loads RestResourceExtension
 * plug-ins): a Jersey application on 127.0.0.1 that binds the host's services, sets a default
 * context on each request, serves GET /v3/clusters/{cluster_id} and loads the extension classes
 * named by "extensions" in its properties file (see rest-links.properties, rest-cloud.properties).
 */
public class RestHost {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (InputStream in = args.length > 0 ? new FileInputStream(args[0])
                : RestHost.class.getResourceAsStream("/rest-links.properties")) {
            props.load(in);
        }
        HttpServer server = start(props);
        System.out.println("REST host serving on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(Properties props) throws Exception {
        // One config and one default context serve every request, and each extension receives this
        // same config.
        KafkaRestConfig config = new KafkaRestConfig(props);
        KafkaRestContext defaultContext = new DefaultKafkaRestContext(config);
        ResourceConfig app = new ResourceConfig();
        app.register(JacksonFeature.class);
        app.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(config).to(KafkaRestConfig.class);
                // The Admin is created per request by CurrentAdmin, so it comes from whichever
                // context is current when it is injected.
                bindFactory(CurrentAdmin.class).to(Admin.class).in(RequestScoped.class);
                bind(ClusterManagerImpl.class).to(ClusterManager.class);
                bind(TopicManagerImpl.class).to(TopicManager.class);
            }
        });
        // Registered as an instance so it carries the default context. With priority 1 it runs
        // before request filters that have higher priority values.
        app.register(new DefaultContextFilter(defaultContext));
        app.register(ErrorMapper.class);
        app.register(ClustersResource.class);
        // An absent property gives an empty string, which splits into one blank part and is
        // skipped. Names are trimmed, so 'A, B' loads A and B.
        for (String name : props.getProperty("extensions", "").split(",")) {
            if (!name.isBlank()) {
                // Each extension needs an accessible no-argument constructor. An unknown class or
                // one that is not a RestResourceExtension makes start throw.
                RestResourceExtension extension = (RestResourceExtension) Class.forName(name.trim())
                    .getDeclaredConstructor().newInstance();
                extension.register(app, config);
            }
        }
        // Port defaults to 8082. Port 0 lets the system choose a free port, which callers read
        // from getAddress.
        URI uri = URI.create("http://127.0.0.1:" + props.getProperty("port", "8082") + "/");
        // createHttpServer also starts the server, so the returned server is already serving.
        return JdkHttpServerFactory.createHttpServer(uri, app);
    }

    /** The Admin of the current request's context. */
    static final class CurrentAdmin implements Factory<Admin> {
        @Override
        public Admin provide() {
            return KafkaRestContextProvider.getCurrentContext().getAdmin();
        }

        /**
         * Does nothing at request end, so the Admin stays open for the context that supplied it.
         */
        @Override
        public void dispose(Admin admin) {
        }
    }

    /** Runs first: the host's default context, until an extension's filter sets its own. */
    @Priority(1)
    static final class DefaultContextFilter implements ContainerRequestFilter {
        /**
         * Every request is first given this same context object.
         */
        private final KafkaRestContext defaultContext;

        DefaultContextFilter(KafkaRestContext defaultContext) {
            this.defaultContext = defaultContext;
        }

        @Override
        public void filter(ContainerRequestContext requestContext) {
            KafkaRestContextProvider.setCurrentContext(defaultContext);
        }
    }

    /** Errors as JSON {error_code, message}; a refused Kafka login is a 401. */
    static final class ErrorMapper implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception exception) {
            // Failures from join() arrive wrapped in CompletionException, so one level is
            // unwrapped before choosing the status and message.
            Throwable e = exception instanceof CompletionException ? exception.getCause() : exception;
            // A WebApplicationException keeps its own status. An AuthenticationException becomes
            // 401 and anything else 500.
            int status = e instanceof WebApplicationException
                ? ((WebApplicationException) e).getResponse().getStatus()
                : e instanceof AuthenticationException ? 401 : 500;
            // String.valueOf turns a null message into the text "null", because Map.of rejects
            // null values.
            return Response.status(status).type(MediaType.APPLICATION_JSON)
                .entity(Map.of("error_code", status, "message", String.valueOf(e.getMessage()))).build();
        }
    }

    @Path("/v3/clusters/{cluster_id}")
    @Produces(MediaType.APPLICATION_JSON)
    public static final class ClustersResource {
        /**
         * Resolved through the Provider on each request rather than once at construction.
         */
        private final Provider<ClusterManager> clusterManager;

        @Inject
        public ClustersResource(Provider<ClusterManager> clusterManager) {
            this.clusterManager = clusterManager;
        }

        @GET
        public Map<String, Object> getCluster(@PathParam("cluster_id") String clusterId) {
            // join blocks for the lookup. checkEntityExists turns an absent cluster into an error
            // with the formatted message, e.g. 'Cluster x cannot be found.' for id x.
            return Map.of("kind", "KafkaCluster", "cluster_id", Entities.checkEntityExists(
                clusterManager.get().getCluster(clusterId).join(), "Cluster %s cannot be found.", clusterId).getClusterId());
        }
    }
}
